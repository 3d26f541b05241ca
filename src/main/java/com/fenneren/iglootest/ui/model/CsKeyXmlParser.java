package com.fenneren.iglootest.ui.model;

import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CS key definitions from XML of this form:
 * <pre>
 * &lt;cskeys&gt;
 *   &lt;build id="5"&gt;
 *     &lt;key name="bt_address" id="1" offset="8" length="6"/&gt;
 *   &lt;/build&gt;
 * &lt;/cskeys&gt;
 * </pre>
 */
public class CsKeyXmlParser {
    private final String Tag = "CsKeyXmlParser";

    /** A key database on external storage, used instead of the bundled one when present. */
    public static final String CSKEY_XML_FILE = Environment.getExternalStorageDirectory().getPath() + "/csr/cskey_db.xml";

    /**
     * Returns the keys of the build element whose id is buildId, empty when there is none.
     */
    public List<CskeyItem> parse(InputStream in, int buildId) throws XmlPullParserException, IOException {
        ArrayList<CskeyItem> keys = new ArrayList<CskeyItem>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        boolean inBuild = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if ("build".equals(parser.getName())) {
                    inBuild = Integer.parseInt(parser.getAttributeValue(null, "id")) == buildId;
                } else if (inBuild && "key".equals(parser.getName())) {
                    keys.add(new CskeyItem(parser.getAttributeValue(null, "name"),
                            Integer.parseInt(parser.getAttributeValue(null, "id")),
                            Integer.parseInt(parser.getAttributeValue(null, "offset")),
                            Integer.parseInt(parser.getAttributeValue(null, "length"))));
                }
            } else if (event == XmlPullParser.END_TAG && "build".equals(parser.getName())) {
                inBuild = false;
            }
        }
        return keys;
    }
}
