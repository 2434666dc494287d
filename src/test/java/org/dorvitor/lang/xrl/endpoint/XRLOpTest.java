/*
 * Tests XRLOpEval and XRLOpInclude without the runtime: each op is built over elements of
 * mDocument, a fresh parse of p.xml, and issues its request from the kernel itself, which serves
 * no request. An op's result is fetched by doAsync, then written into the document by doSync. The
 * failure cases call doSync alone, first strictly and then tolerantly. Every check compares the
 * serialized document.
 */
package org.dorvitor.lang.xrl.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvitor.layer0.kernel.Kernel;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XRLOpEval and XRLOpInclude issued from the kernel's own context and applied to a document.
 */
class XRLOpTest {
    @TempDir
    Path mRoot;

    private Kernel mKernel;
    private Document mDocument;

    @BeforeEach
    void setUp() throws Exception {
        Files.writeString(mRoot.resolve("t.txt"), "hello");
        Files.writeString(mRoot.resolve("r.xml"),
                          "<r xmlns:xrl='http://dorvitor.org/xrl'><x><i xrl:include='text'>res:/t.txt</i></x>text<y/></r>");
        Files.writeString(mRoot.resolve("p.xml"), "<p><q v=''/><old/><e/></p>");
        mKernel = new Kernel(mRoot.toFile());
        // An accessor that makes no response, so its requests give null.
        mKernel.mount("none", new StandardAccessorImpl() {
            public void onSource(INKFRequestContext aContext) {
            }
        });
        // The kernel rereads res:/p.xml on each request, so every test works on its own parsed
        // copy.
        mDocument = (Document) mKernel.issueRequest(request("res:/p.xml", Document.class));
    }

    private INKFRequest request(String aIdentifier, Class aClass) {
        INKFRequest request = mKernel.createRequest(aIdentifier);
        request.setRepresentationClass(aClass);
        return request;
    }

    private Element element(String aName) {
        // p.xml holds one element of each name, so the first match is the only one.
        return (Element) mDocument.getElementsByTagName(aName).item(0);
    }

    private String serialize() throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Leaves out the XML declaration so the text starts at <p>, like the expected strings.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(mDocument), new StreamResult(writer));
        return writer.toString();
    }

    /** Issues each op ahead, as a caller does, then applies each result in turn. */
    private void apply(XRLOp... aOps) throws Exception {
        // Every request starts before any result is written; results are then written in argument
        // order, with tolerant false.
        for (XRLOp op : aOps) {
            op.doAsync(mKernel);
        }
        for (XRLOp op : aOps) {
            op.doSync(mKernel, false);
        }
    }

    @Test
    void evalWritesWhereTheXPathPointsOrInline() throws Exception {
        XRLOp op = new XRLOpEval(request("res:/t.txt", String.class), true, element("e"), "../q/@v", false, "t");
        XRLOp inline = new XRLOpEval(request("res:/t.txt", String.class), false, element("old"), "text", true, "t");
        apply(op, inline);
        // After op, q's v holds hello and e is gone; inline keeps old and sets its text to hello.
        assertEquals("<p><q v=\"hello\"/><old>hello</old></p>", serialize());
    }

    @Test
    void includeReplacesTheElementOrInsertsTheChildrenExpanded() throws Exception {
        XRLOp children = new XRLOpInclude(request("res:/r.xml", Node.class), true, true, element("e"), element("e"), "r");
        XRLOp whole = new XRLOpInclude(request("res:/r.xml", Node.class), false, false, element("q"), element("old"), "r");
        apply(children, whole);
        // whole puts one expanded r where q and old were; children puts r's child elements x and y
        // where e was, without the text node between them. i's include attribute became hello in
        // both.
        assertEquals("<p><r><x><i>hello</i></x>text<y/></r><x><i>hello</i></x><y/></p>", serialize());
    }

    /**
     * Eval and include of active:none get null; eval of r.xml asked for as a Document fails with
     * MSG_EVAL.
     */
    @ParameterizedTest
    @CsvSource({
        "false, active:none, MSG_NULL",
        "false, res:/r.xml,  MSG_EVAL",
        "true,  active:none, MSG_NULL",
    })
    void failuresThrowUnlessTolerant(boolean aInclude, String aIdentifier, String aMessageId) throws Exception {
        String before = serialize();
        INKFRequest request = request(aIdentifier, Document.class);
        XRLOp op = aInclude ? new XRLOpInclude(request, false, false, element("e"), element("e"), aIdentifier)
                   : new XRLOpEval(request, false, element("e"), "../q/@v", false, aIdentifier);
        NKFException e = assertThrows(NKFException.class, () -> op.doSync(mKernel, false));
        assertTrue(e.getMessage().startsWith(aInclude ? "EX_INCLUDE " : "EX_EVAL "), e.getMessage());
        // The message id may sit in the message or in its cause.
        assertTrue((e.getMessage() + e.getCause()).contains(aMessageId), e.getMessage());
        // Run tolerantly, the same op throws nothing and the document serializes as before.
        op.doSync(mKernel, true);
        assertEquals(before, serialize());
    }
}
