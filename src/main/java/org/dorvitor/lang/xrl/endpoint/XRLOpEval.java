/*
 * Completes a deferred evaluation by fetching the sub-request result as a String and writing it
 * into the template.
 */
package org.dorvitor.lang.xrl.endpoint;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.w3c.dom.Element;

public class XRLOpEval extends XRLOp {
    private final Element mElement;
    private final String mXPath;
    private final String mTarget;
    private final boolean mInline;

    public XRLOpEval(INKFRequest aRequest, boolean aAsync, Element aElement, String aXPath, boolean aInline, String aTarget) {
        super(aRequest, aAsync);
        mElement = aElement;
        mXPath = aXPath;
        mTarget = aTarget;
        mInline = aInline;
    }

    @Override
    public void doSync(INKFRequestContext aContext, boolean aTolerant) throws Exception {
        try {
            // A result that is not a String fails the cast and is reported as MSG_EVAL.
            String rep = (String)getRepresentation(aContext);
            // A null result is reported as MSG_NULL and leaves the element unchanged.
            if(rep == null)
                XRL3Runtime.exceptionHandler(aContext, aTolerant, "EX_EVAL", "MSG_NULL", mElement, null, mTarget);
            else {
                // In inline mode mXPath is a value name ("text" or an attribute name) rather than
                // an XPath; otherwise it is an XPath relative to mElement, which is then removed.
                if(mInline) {
                    XRL3Runtime.setElementValue(mElement, mXPath, rep);
                }
                else {
                    XRL3Runtime.processSetXPath(mElement, mXPath, rep);
                    mElement.getParentNode().removeChild(mElement);
                }
            }
        }
        catch (Exception e) {
            XRL3Runtime.exceptionHandler(aContext, aTolerant, "EX_EVAL", "MSG_EVAL", mElement, e, mTarget);
        }
    }
}
