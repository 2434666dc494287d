/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads values out of an element by XPath relative to it.
 */
public class XMLReadable {
    private final Element mElement;

    public XMLReadable(Element aElement) {
        mElement = aElement;
    }

    /**
     * The trimmed text of the first node selected, or "" when none is.
     */
    public String getTrimText(String aXPath) {
        List<Node> nodes = select(aXPath);
        return nodes.isEmpty() ? "" : nodes.get(0).getTextContent().trim();
    }

    /**
     * The elements selected, in document order.
     */
    public List<Element> getNodes(String aXPath) {
        List<Element> result = new ArrayList<Element>();
        for (Node n : select(aXPath)) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private List<Node> select(String aXPath) {
        try {
            return XPath.eval(aXPath, mElement);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException(aXPath, e);
        }
    }
}
