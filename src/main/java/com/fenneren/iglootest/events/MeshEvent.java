/*
 * Abstract base for events that carry their payload in a public Android Bundle.
 */
package com.fenneren.iglootest.events;

import android.os.Bundle;

public abstract class MeshEvent {
    public Bundle data;
}
