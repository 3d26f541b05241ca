/*
 * Log levels, from NONE through ERROR, WARNING, INFO and VERBOSE to DEBUG.
 */
package com.fenneren.iglootest.data.model.listeners;

//Log Level
public enum LogLevel {
    NONE,
    ERROR,
    WARNING,
    INFO,
    VERBOSE,
    DEBUG
}
