/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.layer0.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * DOM helpers over the JDK's namespace-aware parser.
 */
public class XMLUtils {
    public static Document newDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    /**
     * A deep copy of a node that other threads may be reading too.
     */
    public static Node safeDeepClone(Node aNode) {
        synchronized (aNode) {
            return aNode.cloneNode(true);
        }
    }

    public static Element getFirstChildElement(Node aNode) {
        return nextElement(aNode.getFirstChild());
    }

    public static Element getNextSiblingElement(Node aNode) {
        return nextElement(aNode.getNextSibling());
    }

    private static Element nextElement(Node aNode) {
        Node n = aNode;
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    public static String getText(Element aElement) {
        return aElement.getTextContent();
    }

    /**
     * Replaces the element's text children with aText; its child elements stay.
     */
    public static void setText(Element aElement, String aText) {
        Node next;
        for (Node n = aElement.getFirstChild(); n != null; n = next) {
            next = n.getNextSibling();
            if (n instanceof Text) {
                aElement.removeChild(n);
            }
        }
        aElement.appendChild(aElement.getOwnerDocument().createTextNode(aText));
    }

    /**
     * A path such as /page[1]/div[2] locating the node in its document, for messages.
     */
    public static String getPathFor(Node aNode) {
        if (aNode == null || aNode.getNodeType() != Node.ELEMENT_NODE) {
            return "";
        }
        int index = 1;
        for (Node n = aNode.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
            if (n.getNodeName().equals(aNode.getNodeName())) {
                index++;
            }
        }
        return getPathFor(aNode.getParentNode()) + "/" + aNode.getNodeName() + "[" + index + "]";
    }
}
