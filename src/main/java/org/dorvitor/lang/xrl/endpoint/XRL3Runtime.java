/*
 * Serves a source request by fetching an XRL template as a DOM node, copying it into a mutable
 * document, and walking that copy to expand XRL constructs before returning it as the response.
 * The walk in processXRLInElement dispatches xrl-namespaced include, include-children and resolve
 * elements, and xrl:include or xrl:resolve attributes on ordinary elements. Each construct builds
 * a sub-request from identifier, argument and representation settings. Results are spliced in as
 * imported DOM fragments, written as text or attribute values, or, for resolve, reduced to an
 * identifier without its scheme. Included fragments are walked again, so nested constructs expand
 * recursively, and failures go through exceptionHandler, which either logs or throws.
 */
package org.dorvitor.lang.xrl.endpoint;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.layer0.util.XPath;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The class has no instance fields; the package-visible static helpers are also called by
 * XRLOpEval and XRLOpInclude.
 */
public class XRL3Runtime extends StandardAccessorImpl {
    /**
     * Elements are matched against this URI with getNamespaceURI, so any prefix bound to it works
     * for elements, while attributes are looked up by the literal "xrl:" qualified name.
     */
    private static final String XRL_NS      = "http://dorvitor.org/xrl";
    /**
     * An attribute named "xrl:argument-a" or "argument-a" becomes the request argument "a".
     */
    private static final String ARGUMENT_ATT = "argument-";

    public XRL3Runtime() {
        // Nothing in this object is written per request, so concurrent requests share no state
        // through it.
        declareThreadSafe();
    }

    /**
     * Reads three arguments of this request: template (an identifier fetched as a Node), tolerant
     * and mimetype.
     */
    public void onSource(INKFRequestContext context) throws Exception {
        // Get the XRL template
        String templateId = context.getThisRequest().getArgumentValue("template");
        INKFRequest request = context.createRequest(templateId);
        request.setRepresentationClass(Node.class);
        Node template = (Node) context.issueRequest(request);

        // Only the presence of tolerant matters, not its value; with it, construct failures are
        // logged and processing continues.
        boolean tolerant = context.getThisRequest().argumentExists("tolerant");

        // Interpret the template
        Document resultXML = interpretXRL(template, context, tolerant);

        // Set the result into the response
        INKFResponse response = context.createResponseFrom(resultXML);

        // and set the mimetype from the request.
        String mimetype = context.getThisRequest().getArgumentValue("mimetype");

        // A missing mimetype argument falls back to application/xml.
        if (mimetype != null) {
            response.setMimeType(mimetype);
        } else {
            // Set as "application/xml"
            response.setMimeType("application/xml");
        }
    }

    /**
     * Method to generate mutable instances for manipulation.
     */
    private Document getMutableClone(Node aNode) throws ParserConfigurationException {
        Document result = null;
        // A Document is deep-cloned whole; any other node is imported deep into a fresh document
        // and becomes its document element, which interpretXRL needs because it starts from
        // getDocumentElement.
        if (aNode instanceof Document) {
            result = (Document) XMLUtils.safeDeepClone(aNode);
        } else {
            result = XMLUtils.newDocument();
            result.appendChild(result.importNode(aNode, true));
        }
        return result;
    }

    /*
     * Process template for XRL constructs.
     */
    private Document interpretXRL(Node aTemplate, INKFRequestContext aHelper, boolean aTolerant) throws Exception {
        Document xmlResult = getMutableClone(aTemplate);
        // Only the root's children are checked for constructs; xrl:include or xrl:resolve
        // attributes on the root element itself are not processed.
        processXRLInElement(xmlResult.getDocumentElement(), aHelper, aTolerant);
        return xmlResult;
    }

    /*
     * Method handles the processing of xrl constructs in a DOM fragment.
     */
    static void processXRLInElement(Element aElement, INKFRequestContext aHelper, boolean aTolerant) throws Exception {
        //elide any rogue xmlns:xrl ns declaration
        if (aElement.getAttribute("xmlns:xrl").length() > 0) {
            // This runs for each element walked, so the xrl prefix declaration does not survive
            // into the output.
            aElement.removeAttribute("xmlns:xrl");
        }

        // The next sibling is fetched first as processing may remove or replace e
        Element nextElement;
        // Only element children are visited; text and comment nodes are left untouched.
        for (Element e = XMLUtils.getFirstChildElement(aElement);
                e != null; e = nextElement) {
            nextElement = XMLUtils.getNextSiblingElement(e);

            String ns = e.getNamespaceURI();
            if (ns != null && ns.equals(XRL_NS)) {
                String name = e.getLocalName();
                // include and include-children share one handler here, so both replace the
                // construct with the result; other names in the XRL namespace are left in place
                // and not walked into.
                if (name.equals("include") || name.equals("include-children")) {
                    processInclude(e, aHelper, aTolerant);
                } else if (name.equals("resolve")) {
                    processResolve(e, aHelper, aTolerant);
                }
            } else {
                // processEmbeddedXRL returns its argument, so every non-XRL element is recursed
                // into after its own attributes are handled.
                Element c = processEmbeddedXRL(e, aHelper, aTolerant);
                if (c != null) {
                    processXRLInElement(e, aHelper, aTolerant);
                }
            }
        }
    }

    /*
     * Method to deal with embedded XRL attributes e.g. xrl:include, xrl:resolve
     */
    private static Element processEmbeddedXRL(Element aElement, INKFRequestContext aHelper, boolean aTolerant)
    throws Exception {
        // getAttribute returns an empty string for a missing attribute, so an empty value counts
        // as absent; the value names where the target is read and written, for example "href" or
        // "text".
        String a = aElement.getAttribute("xrl:include");
        if (a.length() > 0) {
            processInlineInclude(aElement, a, aHelper, aTolerant);
        }

        // Include runs before resolve, so when both name the same place, resolve sees the included
        // string.
        a = aElement.getAttribute("xrl:resolve");
        if (a.length() > 0) {
            processInlineResolve(aElement, a, aHelper, aTolerant);
        }

        return aElement;
    }

    /*
     * Method to handle XRL include statements e.g. xrl:include-children
     */
    private static void processInclude(Element aElement, INKFRequestContext aHelper, boolean aTolerant) throws Exception {
        // Kept outside the try so the catch block can report whatever target was read before the
        // failure, possibly null.
        String target = null;
        INKFRequest request = null;

        boolean xPathIsSet = false;
        String xPath = null;

        // The element to be replaced by a Node result; it starts as the construct and can be
        // redirected by xrl:xpath in the child-element form.
        Element base = aElement;
        try {
            // In the case of simplified include statement
            // e.g. <xrl:include identifier="" xpath="" arg:a="b" />
            if (XMLUtils.getFirstChildElement(aElement) == null) {
                // Here expression attribute is actually an Identifier for simplified
                if (aElement.hasAttribute("xrl:identifier")) {

                    target = aElement.getAttribute("xrl:identifier");
                    request = aHelper.createRequest(target);
                    // Argument attributes are removed from the construct as they are added; the
                    // representation defaults to Node when xrl:representation is absent.
                    request = processArgumentAttributes(request, aElement);
                    request = processRepresentationTypeAttribute(request, aElement);

                    Object inclusion = aHelper.issueRequest(request);

                    // If the response was a string put it on the model
                    if (inclusion instanceof String) {
                        // Check for an xrl:xpath and for a string the default
                        // action will be to simply set the text of the including
                        // element to the string.
                        xPathIsSet = aElement.hasAttribute("xrl:xpath");
                        // hasAttribute is needed because getAttribute gives "" for both an absent
                        // and an empty xrl:xpath.
                        xPath = aElement.getAttribute("xrl:xpath");

                        String replacementText = (String) inclusion;
                        if (!xPathIsSet) {
                            // The default ".." selects the parent, so in <p><xrl:include
                            // xrl:identifier="x"/></p> a result "hi" is written into p; an
                            // explicit empty xrl:xpath skips the write and leaves the construct in
                            // place.
                            xPath = "..";
                        }
                        if (xPath.length() > 0) {
                            processSetXPath(aElement, xPath, replacementText);
                            // Removal comes after the XPath write because the expression is
                            // evaluated relative to the construct, which must still be attached.
                            aElement.getParentNode().removeChild(aElement);
                        }
                        return;
                    } else if (inclusion instanceof Node) {
                        Node n = (Node) inclusion;
                        if (n instanceof Document) {
                            n = ((Document) n).getDocumentElement();
                            // The root is imported because a node from another document cannot be
                            // inserted into the template directly.
                            Element frag = (Element) aElement.getOwnerDocument().importNode(n, true);

                            base.getParentNode().replaceChild(frag, base);
                            if (base != aElement) {
                                aElement.getParentNode().removeChild(aElement);
                            }

                            // The inserted fragment is walked again so constructs it carries
                            // expand, which may trigger further includes.
                            processXRLInElement(frag, aHelper, aTolerant);
                        }
                        return;
                    } else {
                        System.out.println("Bad class");
                        return;
                    }
                } else {
                    exceptionHandler(aHelper, aTolerant, "EX_INCLUDE", "MSG_NO_BASE_OR_TARGET", aElement, null,
                                     target);
                    return;
                }
            } else { // In the case of list of sub elements
                // e.g. <xrl:include><xrl:identifier>xxx</xrl:identifier><xrl:argument name="a">b</xrl:argument></xrl:include>
                XMLReadable xmlReadable = new XMLReadable(aElement);
                // Child-element form; an empty identifier text goes to the MSG_NO_BASE_OR_TARGET
                // branch.
                target = xmlReadable.getTrimText("xrl:identifier");
                if (!target.equals("")) {
                    // Check how the representation class should be set
                    request = aHelper.createRequest(target);
                    // Representation is set first, then each xrl:argument child is added.
                    request = processRepresentationType(request, xmlReadable);
                    request = processArguments(request, xmlReadable);

                    Object inclusion = aHelper.issueRequest(request);
                    // Check for an xrl:xpath and for a string the default
                    // action will be to simply set the text of the including
                    // element to the string.
                    xPathIsSet = aElement.hasAttribute("xrl:xpath");
                    xPath = aElement.getAttribute("xrl:xpath");

                    // If the response was a string put it on the model
                    if (inclusion instanceof String) {

                        if (!xPathIsSet) {
                            xPath = "..";
                        }
                        if (xPath.length() > 0) {
                            String replacementText = (String) inclusion;
                            processSetXPath(aElement, xPath, replacementText);
                            aElement.getParentNode().removeChild(aElement);
                        }
                        return;
                    } else if (inclusion instanceof Node) {

                        // For Node results xrl:xpath picks the element to replace instead of the
                        // construct, e.g. ".." replaces the enclosing element; it must select
                        // exactly one element, otherwise the error is raised and, when tolerant,
                        // base stays the construct.
                        if (xPath.length() > 0) {
                            List<Node> nodes = XPath.eval(xPath, aElement);
                            if ((nodes.size() == 1) && (nodes.get(0) instanceof Element)) {
                                base = (Element) nodes.get(0);
                            } else {
                                exceptionHandler(aHelper, aTolerant, "EX_INCLUDE", "MSG_BAD_XPATH", aElement, null,
                                                 target);
                            }
                        }

                        Node n = (Node) inclusion;
                        // Here any Node is accepted, unwrapping a Document to its root; a
                        // non-element root fails the Element cast below and is reported as
                        // MSG_EVAL.
                        if (n instanceof Document) {
                            n = ((Document) n).getDocumentElement();
                        }

                        Element frag = (Element) aElement.getOwnerDocument().importNode(n, true);

                        base.getParentNode().replaceChild(frag, base);
                        // When base is another element the construct was not replaced, so it is
                        // removed separately.
                        if (base != aElement) {
                            aElement.getParentNode().removeChild(aElement);
                        }

                        processXRLInElement(frag, aHelper, aTolerant);

                        return;
                    } else {
                        System.out.println("Bad class");
                        return;
                    }
                } else {
                    exceptionHandler(aHelper, aTolerant, "EX_INCLUDE", "MSG_NO_BASE_OR_TARGET", aElement, null,
                                     target);
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure in either form, including ClassNotFoundException for a bad
            // representation name, is reported with MSG_EVAL.
            exceptionHandler(aHelper, aTolerant, "EX_INCLUDE", "MSG_EVAL", aElement, e, target);
            return;
        }
    }

    /*
     * XRL Resolve implementation
     */
    private static void processResolve(Element aElement, INKFRequestContext aHelper, boolean aTolerant) throws Exception {
        String target = null;
        try {
            XMLReadable xml = new XMLReadable(aElement);
            target = xml.getTrimText("xrl:identifier");
            if (target.equals("")) {
                exceptionHandler(aHelper, aTolerant, "EX_RESOLVE", "MSG_NO_BASE_OR_TARGET", aElement, null,
                                 target);
                return;
            } else {
                // The request is built but never issued; only its identifier, after arguments are
                // applied, is used.
                INKFRequest req = aHelper.createRequest(target);
                processArguments(req, xml);
                target = req.getIdentifier();
                // For example a resolved identifier "res:/a/b" is written as "/a/b".
                target = dropScheme(target);
                // No ".." default applies here, unlike include; the xpath is used as given.
                String xPath = aElement.getAttribute("xrl:xpath");
                processSetXPath(aElement, xPath, target);
                aElement.getParentNode().removeChild(aElement);
            }
        } catch (Exception e) {
            exceptionHandler(aHelper, aTolerant, "EX_RESOLVE", "MSG_EVAL", aElement, e, target);
        }
    }

    /*
     * xrl:include capability as an attribute.
     */
    private static void processInlineInclude(Element aElement, String aEval, INKFRequestContext aHelper, boolean aTolerant)
    throws Exception {
        // "??" is what the error report shows when the target cannot be read.
        String target = "??";
        try {
            // For <a xrl:include="href" href="res:/x"/>, the target comes from href and the
            // fetched string is written back into href.
            target = getElementValue(aElement, aEval, aHelper);
            // The directive is removed before the request, so after a tolerated failure it is gone
            // and the element keeps its original value.
            aElement.removeAttribute("xrl:include");

            INKFRequest request = aHelper.createRequest(target);
            processArgumentAttributes(request, aElement);
            // The result is always requested as a String, whatever representation attribute is
            // present.
            request.setRepresentationClass(String.class);

            String evalResult = (String) aHelper.issueRequest(request);
            setElementValue(aElement, aEval, evalResult);
        } catch (Exception e) {
            exceptionHandler(aHelper, aTolerant, "EX_EVAL", "MSG_EVAL", aElement, e, target);
        }
    }

    /*
     * xrl:resolve capility as an attribute.
     */
    private static void processInlineResolve(Element aElement, String aResolve, INKFRequestContext aHelper, boolean aTolerant)
    throws Exception {
        String target = "??";
        try {
            target = getElementValue(aElement, aResolve, aHelper);

            // This deals with embedded [[xxx]] style replacement.
            // e.g. href="[[urn:whateverurn:thing|arg:name=wibble]]"
            if (target.indexOf("[[") >= 0) {
                int p1, p2 = 0;
                String oldtarget = null;
                for (; (p1 = target.indexOf("[[")) >= 0;) {
                    // "]]" is searched from the start of the whole string, so it must follow the
                    // first "[[".
                    p2 = target.indexOf("]]");
                    oldtarget = target;
                    target = target.substring(p1 + 2, p2);
                    INKFRequest req = createRequestToEndpoint(target, aHelper);
                    // processArgumentAttributes removes the attributes it uses, so only the first
                    // bracketed identifier receives argument attributes.
                    processArgumentAttributes(req, aElement);
                    target = req.getIdentifier();
                    target = dropScheme(target);
                    target = oldtarget.substring(0, p1) + target + oldtarget.substring(p2 + 2);
                }
                aElement.removeAttribute("xrl:resolve");
            } else { // Embedded fragment style replacement e.g. <href="urn:whateverurn:thing" .../>
                aElement.removeAttribute("xrl:resolve");
                // Without brackets the whole value is the identifier.
                INKFRequest req = createRequestToEndpoint(target, aHelper);
                processArgumentAttributes(req, aElement);
                target = req.getIdentifier();
                target = dropScheme(target);
            }

            // The result goes back to the same place it was read from.
            setElementValue(aElement, aResolve, target);
        } catch (Exception e) {
            exceptionHandler(aHelper, aTolerant, "EX_RESOLVE", "MSG_EVAL", aElement, e, target);
        }
    }

    /**
     * Lets a rejected addArgument be ignored when the value itself begins with "arg:"; any other
     * value rethrows.
     */
    private static boolean isArg(String identifier) {
        return identifier.startsWith("arg:");
    }

    /*
     * Method to set the type of the representation to be returned by the sub-request.
     */
    private static INKFRequest processRepresentationTypeAttribute(INKFRequest request, Element element)
    throws NKFException, ParserConfigurationException, ClassNotFoundException {
        // Empty or absent means Node; otherwise the value must be a fully qualified class name
        // loadable by Class.forName.
        String representationClassName = element.getAttribute("xrl:representation");
        if (representationClassName.equals("")) {
            request.setRepresentationClass(Node.class);
        } else {
            Class representationClass = Class.forName(representationClassName);
            request.setRepresentationClass(representationClass);
        }
        return request;
    }

    /*
     * Method to set the type of the representation to be returned by the sub-request.
     */
    private static INKFRequest processRepresentationType(INKFRequest request,
            XMLReadable element) throws NKFException, ParserConfigurationException, ClassNotFoundException {
        // Same rule as processRepresentationTypeAttribute, but read from the xrl:representation
        // child's text.
        String representationClassName = element.getTrimText("xrl:representation");
        if (representationClassName.equals("")) {
            request.setRepresentationClass(Node.class);
        } else {
            Class representationClass = Class.forName(representationClassName);
            request.setRepresentationClass(representationClass);
        }
        return request;
    }

    /*
     * Method to apply any XRL argument-x style arguments to a given request
     */
    private static INKFRequest processArgumentAttributes(INKFRequest request, Element element)
    throws NKFException {
        NamedNodeMap nnm = element.getAttributes();
        // Counts down because removeAttributeNode shrinks the live NamedNodeMap; counting up would
        // skip the attribute after each removed one.
        for (int i = nnm.getLength() - 1; i >= 0; --i) {
            Node n = nnm.item(i);
            // "xrl:argument-a" is matched by local name and "argument-a" by node name;
            // "x:argument-a" keeps its prefix in the node name, so it is ignored.
            String argName = "xrl".equals(n.getPrefix()) ? n.getLocalName() : n.getNodeName();
            if (argName.startsWith(ARGUMENT_ATT)) {
                String name = argName.substring(ARGUMENT_ATT.length());
                String value = n.getNodeValue();
                try {
                    request.addArgument(name, value);
                } catch (NKFException ex) {
                    if (!isArg(value)) {
                        throw ex;
                    }
                }
                // The attribute is removed even when the argument was rejected and skipped, so it
                // never reaches the output.
                element.removeAttributeNode((Attr) n);
            }
        }
        return request;
    }

    /*
     * Method to process reference XRL argument elements to the INKFRequest
     */
    private static INKFRequest processArguments(INKFRequest request, XMLReadable element)
    throws NKFException, ParserConfigurationException {
        List<Element> arguments = element.getNodes("xrl:argument");
        for (Element argument : arguments) {
            String name = argument.getAttribute("name");
            Node literalRoot = XMLUtils.getFirstChildElement(argument);
            // A text-only xrl:argument becomes a string argument; otherwise its first element
            // child is copied into its own document and passed by value.
            if (literalRoot == null) {
                String value = XMLUtils.getText(argument);
                try {
                    request.addArgument(name, value);
                } catch (NKFException ex) {
                    if (!isArg(value)) {
                        throw ex;
                    }
                }
            } else {
                Document d = XMLUtils.newDocument();
                d.appendChild(d.importNode(literalRoot, true));
                request.addArgumentByValue(name, d);
            }
        }

        return request;
    }

    /**
     * The XPath is relative to aElement; matched elements get their text set and attributes their
     * value, other node types are skipped and no match changes nothing.
     */
    static void processSetXPath(Element aElement, String aXPath, String aValue) throws XPathExpressionException {
        List<Node> nodes = XPath.eval(aXPath, aElement);
        for (Node n : nodes) {
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    XMLUtils.setText((Element) n, aValue);
                    break;

                case Node.ATTRIBUTE_NODE:
                    n.setNodeValue(aValue);
                    break;
            }
        }
    }

    /**
     * The name "text" means the element's text, so an attribute literally named text cannot be
     * addressed; a missing attribute throws, which callers catch and report.
     */
    private static String getElementValue(Element aElement, String aIdentifier, INKFRequestContext aHelper) throws Exception {
        String result;
        if (aIdentifier.equals("text")) {
            result = XMLUtils.getText(aElement);
        } else {
            Attr attr = aElement.getAttributeNode(aIdentifier);
            if (attr != null) {
                result = attr.getNodeValue();
            } else {
                throw aHelper.createFormattedException("EX_ATTRIBUTE_NOT_FOUND",
                                                       "MSG_ATTRIBUTE_NOT_FOUND", null, null, new Object[]{aIdentifier});
            }
        }
        return result;
    }

    /**
     * Mirror of getElementValue; setAttribute creates the attribute when it is absent.
     */
    static void setElementValue(Element aElement, String aIdentifier, String aValue) {
        if (aIdentifier.equals("text")) {
            XMLUtils.setText(aElement, aValue);
        } else {
            aElement.setAttribute(aIdentifier, aValue);
        }
    }

    /**
     * Resolve builds its requests through createRequestToEndpoint, while include uses
     * createRequest.
     */
    private static INKFRequest createRequestToEndpoint(String target, INKFRequestContext helper) throws NKFException {
        return helper.createRequestToEndpoint(target);
    }

    static void exceptionHandler(INKFRequestContext aHelper, boolean aTolerant,
                                  String aException, String aMessage, Node aElement, Exception e, String target) throws Exception {
        // Tolerant mode logs at level 1 with the element path, exception and target and returns
        // normally, leaving the construct in the document; otherwise a formatted exception is
        // thrown with the element path.
        if (aTolerant) {
            aHelper.logFormatted(1, aMessage, new Object[]{XMLUtils.getPathFor(aElement), e,
                                 target});
            if (e != null) {
                System.err.println(e.toString());
            }
        } else {
            throw aHelper.createFormattedException(aException, aMessage, XMLUtils.getPathFor(
                    aElement), e, new Object[]{target});
        }
    }

    /**
     * Drops everything up to the first colon: "res:/a" gives "/a", "a:b:c" gives "b:c", and a
     * string without a colon is returned unchanged.
     */
    private static String dropScheme(String aIdentifier) {
        String result;
        int i = aIdentifier.indexOf(':');
        if (i >= 0) {
            result = aIdentifier.substring(i + 1);
        } else {
            result = aIdentifier;
        }

        return result;
    }
}
