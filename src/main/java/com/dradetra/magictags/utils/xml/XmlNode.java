package com.dradetra.magictags.utils.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One parsed XML element: its name, attributes, text and child elements grouped by name in
 * document order.
 */
public class XmlNode {
    private final String name;
    /**
     * Created on the first attribute only; getAttribute treats a null map as "no attributes".
     */
    private Map<String, String> attributes;
    private String data;
    /**
     * Children are grouped by name, so document order holds only among same-named siblings, not
     * across names.
     */
    private Map<String, List<XmlNode>> childNodes;

    protected XmlNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the attribute value, or null when the element has no such attribute
     */
    public String getAttribute(String attr) {
        return (attributes != null) ? attributes.get(attr) : null;
    }

    /**
     * @return the first child element with this name, or null
     */
    public XmlNode getChild(String childName) {
        if (childNodes != null) {
            List<XmlNode> nodes = childNodes.get(childName);
            if (nodes != null && !nodes.isEmpty()) {
                return nodes.get(0);
            }
        }
        return null;
    }

    /**
     * @return the first child element with this name whose attribute has the given value, or null
     */
    public XmlNode getChildWithAttribute(String childName, String attr, String value) {
        for (XmlNode child : getChildren(childName)) {
            // value must not be null. A child that lacks the attribute never matches.
            if (value.equals(child.getAttribute(attr))) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the child elements with this name in document order; empty when there are none
     */
    public List<XmlNode> getChildren(String name) {
        if (childNodes != null) {
            List<XmlNode> children = childNodes.get(name);
            if (children != null) {
                // This is the node's own list, not a copy, so callers must not modify it.
                return children;
            }
        }
        // The empty result is immutable; adding to it throws.
        return Collections.emptyList();
    }

    /**
     * @return the element's text, or null when it has none
     */
    public String getData() {
        return data;
    }

    protected void addAttribute(String attr, String value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        // A repeated attribute name keeps the last value.
        attributes.put(attr, value);
    }

    protected void addChild(XmlNode child) {
        if (childNodes == null) {
            childNodes = new HashMap<>();
        }
        // The list for a name is created the first time a child with that name arrives.
        List<XmlNode> list = childNodes.get(child.name);
        if (list == null) {
            list = new ArrayList<>();
            childNodes.put(child.name, list);
        }
        list.add(child);
    }

    protected void setData(String data) {
        this.data = data;
    }
}
