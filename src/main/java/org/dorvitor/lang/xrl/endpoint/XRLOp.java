/*
 * Holds one sub-request for an XRL construct so it can be started early and completed later.
 * doAsync starts it only in asynchronous mode; getRepresentation then joins that handle, or issues
 * the request synchronously when no handle exists, so doSync works with or without a prior
 * doAsync.
 */
package org.dorvitor.lang.xrl.endpoint;

import org.dorvitor.layer0.nkf.INKFAsyncRequestHandle;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;

public abstract class XRLOp {
    private final INKFRequest mRequest;
    private final boolean mAsync;
    /**
     * Null until doAsync issues an asynchronous request.
     */
    private INKFAsyncRequestHandle mAsyncHandle;

    public XRLOp(INKFRequest aRequest, boolean aAsync) {
        mRequest = aRequest;
        mAsync = aAsync;
    }

    public void doAsync(INKFRequestContext aContext) throws Exception {
        if (mAsync) {
            mAsyncHandle = aContext.issueAsyncRequest(mRequest);
        }
    }

    public abstract void doSync(INKFRequestContext aContext, boolean aTolerant) throws Exception;

    protected Object getRepresentation(INKFRequestContext aContext) throws Exception {
        Object result;
        if (mAsyncHandle != null) {
            result = mAsyncHandle.join();
        } else {
            result = aContext.issueRequest(mRequest);
        }
        return result;
    }
}
