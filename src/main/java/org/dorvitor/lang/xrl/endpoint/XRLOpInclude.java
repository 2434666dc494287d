/*
 * Completes a deferred include by fetching the sub-request result as a DOM node and splicing it
 * into the template in place of mToReplace. When mToReplace is not the construct element, the
 * construct is removed separately. Either the whole root is inserted or, in children mode, each of
 * its element children; inserted elements are then walked for further XRL constructs.
 */
package org.dorvitor.lang.xrl.endpoint;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XRLOpInclude extends XRLOp {
    private final Element mElement;
    /**
     * The node the result replaces; it may be the construct itself or another element.
     */
    private final Element mToReplace;
    private final String mTarget;
    /**
     * When true, only the element children of the result root are inserted, not the root.
     */
    private final boolean mChildren;

    public XRLOpInclude(INKFRequest aRequest, boolean aAsync, boolean aChildren, Element aElement, Element aToReplace, String aTarget) {
        super(aRequest, aAsync);
        mElement = aElement;
        mToReplace = aToReplace;
        mTarget = aTarget;
        mChildren = aChildren;
    }

    @Override
    public void doSync(INKFRequestContext aContext, boolean aTolerant) throws Exception {
        try {
            Node rep = (Node)getRepresentation(aContext);
            if(rep == null) {
                XRL3Runtime.exceptionHandler(aContext, aTolerant, "EX_INCLUDE", "MSG_NULL", mElement, null, mTarget);
            }
            else {
                if (rep instanceof Document)
                    rep = ((Document) rep).getDocumentElement();
                if(!mChildren) {
                    // A non-element root fails this cast and is reported as MSG_EVAL.
                    Element frag = (Element) mElement.getOwnerDocument().importNode(rep, true);

                    mToReplace.getParentNode().replaceChild(frag, mToReplace);
                    if (mToReplace != mElement)
                        mElement.getParentNode().removeChild(mElement);

                    XRL3Runtime.processXRLInElement(frag, aContext, aTolerant);
                }
                else {
                    List<Element> fragments = new ArrayList<Element>();
                    // Element children are inserted before mToReplace in their original order and
                    // non-element children are dropped, so <r><a/>x<b/></r> inserts a then b.
                    for(Node child = rep.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if(child.getNodeType() == Node.ELEMENT_NODE) {
                            Element frag = (Element) mElement.getOwnerDocument().importNode(child, true);
                            mToReplace.getParentNode().insertBefore(frag, mToReplace);
                            fragments.add(frag);
                        }
                    }


                    mToReplace.getParentNode().removeChild(mToReplace);
                    if (mToReplace != mElement)
                        mElement.getParentNode().removeChild(mElement);

                    // Fragments are walked only after insertion and removal finish, so each is
                    // expanded in the final tree.
                    for(Element frag : fragments) {
                        XRL3Runtime.processXRLInElement(frag, aContext, aTolerant);
                    }
                }
            }
        }
        catch (Exception e) {
            XRL3Runtime.exceptionHandler(aContext, aTolerant, "EX_INCLUDE", "MSG_EVAL", mElement, e, mTarget);
        }
    }
}
