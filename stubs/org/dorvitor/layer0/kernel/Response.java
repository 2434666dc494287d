/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.layer0.kernel;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A representation with its mime type.
 */
public class Response implements INKFResponse {
    private final Object mRepresentation;
    private String mMimeType;

    Response(Object aRepresentation) {
        mRepresentation = aRepresentation;
    }

    public Object getRepresentation() {
        return mRepresentation;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String aMimeType) {
        mMimeType = aMimeType;
    }

    /**
     * This response with its representation as an instance of aClass: as it is, or converted
     * between String and Document. A null class takes the representation as it is.
     */
    Response convertTo(Class aClass) throws NKFException {
        Object representation = mRepresentation;
        if (representation != null && aClass != null && !aClass.isInstance(representation)) {
            representation = convert(representation, aClass);
        }
        Response result = new Response(representation);
        result.setMimeType(mMimeType);
        return result;
    }

    private static Object convert(Object aRepresentation, Class aClass) throws NKFException {
        try {
            if (aRepresentation instanceof String && aClass.isAssignableFrom(Document.class)) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                return factory.newDocumentBuilder().parse(new InputSource(new StringReader((String) aRepresentation)));
            }
            if (aRepresentation instanceof Node && aClass == String.class) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource((Node) aRepresentation), new StreamResult(writer));
                return writer.toString();
            }
        } catch (Exception e) {
            throw new NKFException(e.toString(), e);
        }
        throw new NKFException("No way from " + aRepresentation.getClass().getName() + " to " + aClass.getName());
    }
}
