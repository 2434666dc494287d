/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath over the JDK's javax.xml.xpath. A prefix in an expression resolves against the context
 * node's in-scope namespaces.
 */
public class XPath {
    public static List<Node> eval(String aExpression, Node aNode) throws XPathExpressionException {
        javax.xml.xpath.XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String aPrefix) {
                String uri = aNode.lookupNamespaceURI(aPrefix);
                return uri != null ? uri : XMLConstants.NULL_NS_URI;
            }

            public String getPrefix(String aNamespaceURI) {
                return aNode.lookupPrefix(aNamespaceURI);
            }

            public Iterator<String> getPrefixes(String aNamespaceURI) {
                return Collections.singletonList(getPrefix(aNamespaceURI)).iterator();
            }
        });
        NodeList nodes = (NodeList) xpath.evaluate(aExpression, aNode, XPathConstants.NODESET);
        List<Node> result = new ArrayList<Node>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i));
        }
        return result;
    }
}
