/*
 * Runs XRL3Runtime end to end as active:xrl on the kernel stub, over a new temporary root for each
 * test. Before every test, t.txt, b.xml and a.xml are written there, and a.xml itself includes
 * b.xml. issue then writes the body into p.xml, issues it as the template with any extra
 * arguments, and asks for a String. Failure cases check that the exception id leads the message
 * and, with tolerant, that the failing element stays in place.
 */
package org.dorvitor.lang.xrl.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.dorvitor.layer0.kernel.Kernel;
import org.dorvitor.layer0.kernel.Response;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.NKFException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each job of XRL3Runtime, run as the start runs it: active:xrl on the kernel over a folder.
 */
class XRL3RuntimeTest {
    private static final String XRL = "xmlns:xrl='http://dorvitor.org/xrl'";

    @TempDir
    Path mRoot;

    @BeforeEach
    void writeFiles() throws Exception {
        Files.writeString(mRoot.resolve("t.txt"), "hello");
        Files.writeString(mRoot.resolve("b.xml"), "<b/>");
        Files.writeString(mRoot.resolve("a.xml"), "<a " + XRL + "><xrl:include xrl:identifier='res:/b.xml'/></a>");
    }

    /** Issues active:xrl with template p.xml, holding aBody inside a root p, and the arguments. */
    private Response issue(String aBody, String... aArguments) throws Exception {
        // Rewritten on each call, so the strict and tolerant runs of one case see the same body.
        Files.writeString(mRoot.resolve("p.xml"), "<p " + XRL + ">" + aBody + "</p>");
        Kernel kernel = new Kernel(mRoot.toFile());
        kernel.mount("xrl", new XRL3Runtime());
        INKFRequest request = kernel.createRequest("active:xrl");
        request.addArgument("template", "res:/p.xml");
        for (String argument : aArguments) {
            // Splits at the first '=' only: mimetype=text/html gives the name mimetype and the
            // value text/html, and a bare tolerant gets the empty value.
            String[] nameValue = argument.split("=", 2);
            request.addArgument(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        request.setRepresentationClass(String.class);
        return kernel.issueForResponse(request);
    }

    private String expand(String aBody, String... aArguments) throws Exception {
        return (String) issue(aBody, aArguments).getRepresentation();
    }

    @Test
    void expandsACopyWithTheMimeTypeAskedFor() throws Exception {
        Response response = issue("<q " + XRL + ">x</q>");
        // The xrl declaration is gone from the output, and application/xml is the mime type when
        // none is asked for.
        assertEquals("<p><q>x</q></p>", response.getRepresentation());
        assertEquals("application/xml", response.getMimeType());
        assertEquals("text/html", issue("", "mimetype=text/html").getMimeType());
    }

    @Test
    void includeOfADocumentTakesTheElementsPlaceExpanded() throws Exception {
        // Both the unprefixed argument-template and xrl:argument-template pass template: a.xml
        // expands to <a><b/></a>, with its own include expanded too, and b.xml expands to <b/>.
        assertEquals("<p><a><b/></a><b/></p>",
                     expand("<xrl:include xrl:identifier='active:xrl' argument-template='res:/a.xml'/>"
                            + "<xrl:include xrl:identifier='active:xrl' xrl:argument-template='res:/b.xml'/>"));
    }

    @Test
    void includeOfAStringSetsTheParentsTextOrTheXPath() throws Exception {
        // The String result becomes q's text; with xrl:xpath='../@v' it fills r's attribute v
        // instead, and the include element is removed in both cases.
        assertEquals("<p><q>hello</q><r v=\"hello\"/></p>",
                     expand("<q><xrl:include xrl:identifier='res:/t.txt' xrl:representation='java.lang.String'/></q>"
                            + "<r v=''><xrl:include xrl:identifier='res:/t.txt' xrl:representation='java.lang.String'"
                            + " xrl:xpath='../@v'/></r>"));
    }

    @Test
    void includeWithChildElements() throws Exception {
        // The inline xrl:argument template gives <a><b/></a>, and include-children gives <b/>. The
        // xrl:representation child makes t.txt a string for q, and xrl:xpath='../old' puts <b/> in
        // old's place.
        assertEquals("<p><a><b/></a><b/><q>hello</q><b/></p>",
                     expand("<xrl:include><xrl:identifier>active:xrl</xrl:identifier><xrl:argument name='template'>"
                            + "<a><xrl:include xrl:identifier='res:/b.xml'/></a></xrl:argument></xrl:include>"
                            + "<xrl:include-children><xrl:identifier>active:xrl</xrl:identifier>"
                            + "<xrl:argument name='template'>res:/b.xml</xrl:argument></xrl:include-children>"
                            + "<q><xrl:include><xrl:identifier>res:/t.txt</xrl:identifier>"
                            + "<xrl:representation>java.lang.String</xrl:representation></xrl:include></q>"
                            + "<old/><xrl:include xrl:xpath='../old'><xrl:identifier>res:/b.xml</xrl:identifier>"
                            + "</xrl:include>"));
    }

    @Test
    void resolveWritesTheIdentifierWithoutScheme() throws Exception {
        // res:/x with a=1 folds to res:/x+a@1; dropping the res: scheme leaves /x+a@1 in v.
        assertEquals("<p><q v=\"/x+a@1\"/></p>",
                     expand("<q v=''><xrl:resolve xrl:xpath='../@v'><xrl:identifier>res:/x</xrl:identifier>"
                            + "<xrl:argument name='a'>1</xrl:argument></xrl:resolve></q>"));
    }

    @Test
    void includeAttributeTakesTheStringResult() throws Exception {
        // xrl:include='text' takes q's text as the identifier and replaces that text with the
        // result; xrl:include='src' reads the identifier from attribute src and writes the result
        // back there.
        assertEquals("<p><q>hello</q><r src=\"hello\"/></p>",
                     expand("<q xrl:include='text'>res:/t.txt</q><r src='res:/t.txt' xrl:include='src'/>"));
    }

    @Test
    void resolveAttributeReplacesTheValueOrEachPlaceholder() throws Exception {
        // argument-id='5' turns a's h into xrl+id@5; on b, which has no arguments, each [[xrl]]
        // becomes xrl and the text around it stays.
        assertEquals("<p><a h=\"xrl+id@5\"/><b h=\"go xrl and xrl\"/></p>",
                     expand("<a argument-id='5' h='xrl' xrl:resolve='h'/><b h='go [[xrl]] and [[xrl]]' xrl:resolve='h'/>"));
    }

    @Test
    void argArgumentsTakeTheServedRequestsValueOrAreDropped() throws Exception {
        // arg:template takes the served request's value, res:/p.xml; arg:none names no served
        // argument, so x is left out rather than failing.
        assertEquals("<p><a h=\"xrl+y@res:/p.xml\"/></p>",
                     expand("<a argument-x='arg:none' argument-y='arg:template' h='xrl' xrl:resolve='h'/>"));
    }

    /**
     * CsvSource trims unquoted values, so the padding before each '|' never reaches the body.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "<xrl:include/>                                              | EX_INCLUDE",
        "<xrl:include><xrl:identifier> </xrl:identifier></xrl:include> | EX_INCLUDE",
        "<xrl:resolve xrl:xpath='..'/>                               | EX_RESOLVE",
        "<xrl:include xrl:identifier='res:/none.xml'/>               | EX_INCLUDE",
        "<q h='[[xrl' xrl:resolve='h'/>                              | EX_RESOLVE",
        "<q xrl:include='src'/>                                      | EX_EVAL",
    })
    void failsUnlessTolerantWhenTheElementStays(String aBody, String aExceptionId) throws Exception {
        NKFException e = assertThrows(NKFException.class, () -> expand(aBody));
        // The kernel stub formats an exception as its id, a space, then the message id, so the id
        // must lead.
        assertTrue(e.getMessage().startsWith(aExceptionId + " "), e.getMessage());
        // Tolerant output keeps the element as written; the serializer's double quotes and the xrl
        // declaration it writes are evened out before comparing.
        assertEquals("<p>" + aBody.replace('\'', '"') + "</p>",
                     expand(aBody, "tolerant").replace(" xmlns:xrl=\"http://dorvitor.org/xrl\"", ""));
    }

    @Test
    void anXPathPickingNoSingleElementReplacesTheIncludeWhenTolerant() throws Exception {
        // ../c picks two elements, not one, so there is no single element to replace: strictly
        // this fails with EX_INCLUDE, while tolerantly <b/> takes the include's own place.
        String body = "<c/><c/><xrl:include xrl:xpath='../c'><xrl:identifier>res:/b.xml</xrl:identifier></xrl:include>";
        NKFException e = assertThrows(NKFException.class, () -> expand(body));
        assertTrue(e.getMessage().startsWith("EX_INCLUDE "), e.getMessage());
        assertEquals("<p><c/><c/><b/></p>", expand(body, "tolerant"));
    }
}
