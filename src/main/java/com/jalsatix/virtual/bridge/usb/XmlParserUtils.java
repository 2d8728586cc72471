/*
 * Skips XML pull-parser events until the next element start or the document end, for callers that
 * read element by element.
 */
package com.jalsatix.virtual.bridge.usb;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class XmlParserUtils {
    // Advances the parser until it reaches a START_TAG (2) or END_DOCUMENT (1).
    public static final void skipToStartTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (true) {
            // Text, end tags and other events are dropped here.
            int event = parser.next();
            if (event == XmlPullParser.START_TAG || event == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }
}
