package com.wn.wnbase.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** DOM helpers for merchant.annotation.XmlAutoFill: direct child elements and their text. */
public class ReaderProtocol {

    /** The first direct child element with this tag name, or null. */
    public static Node getChildNode(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * The first direct child element with this local name in this namespace, or null; an empty
     * namespace matches elements that have none.
     */
    public static Node getChildNodeNS(Element parent, String namespace, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String uri = child.getNamespaceURI() == null ? "" : child.getNamespaceURI();
            String localName = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
            if (uri.equals(namespace) && name.equals(localName)) {
                return child;
            }
        }
        return null;
    }

    public static String getElementText(Element element) {
        return element.getTextContent();
    }

    public static String getNodeText(Node node) {
        return node.getTextContent();
    }
}
