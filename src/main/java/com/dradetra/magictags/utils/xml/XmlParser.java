/*
 * Reads an XML stream with a pull parser into an XmlNode tree and returns the root element. Each
 * start tag makes a node, attaches it to the element still open above it, and pushes it along with
 * a fresh text buffer. Each end tag pops both, so the two stacks keep the same depth. Parser
 * errors surface as IOException.
 */
package com.dradetra.magictags.utils.xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads an XML document into a tree of XmlNode elements.
 */
public class XmlParser {

    /**
     * @return the document's root element
     */
    public static XmlNode loadXmlFile(InputStream inputStream) throws IOException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, null);

            Deque<XmlNode> open = new ArrayDeque<>();
            Deque<StringBuilder> texts = new ArrayDeque<>();
            XmlNode root = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        XmlNode node = new XmlNode(parser.getName());
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            node.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        if (open.isEmpty()) {
                            // The first element, met while nothing is open, becomes the root
                            // returned at the end.
                            root = node;
                        } else {
                            open.peek().addChild(node);
                        }
                        open.push(node);
                        texts.push(new StringBuilder());
                        break;
                    case XmlPullParser.TEXT:
                        // Text before the root has no open element to take it and is dropped.
                        if (!texts.isEmpty()) {
                            texts.peek().append(parser.getText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        XmlNode closed = open.pop();
                        // A parent's buffer also gathers text that follows its children, since it
                        // sits below theirs: for <a> 1 <b/>2 </a> it holds " 1 2 ", so a gets "1
                        // 2". Text that is only whitespace leaves data null.
                        String text = texts.pop().toString().trim();
                        if (!text.isEmpty()) {
                            closed.setData(text);
                        }
                        break;
                    default:
                        break;
                }
                event = parser.next();
            }
            // Reached when the stream ends before any start tag.
            if (root == null) {
                throw new IOException("XML document has no root element");
            }
            return root;
        } catch (XmlPullParserException e) {
            throw new IOException("Malformed XML: " + e.getMessage(), e);
        }
    }
}
