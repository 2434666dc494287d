/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * Base of an accessor endpoint. The kernel calls onSource for each request to it.
 */
public abstract class StandardAccessorImpl {
    private volatile boolean mThreadSafe;

    /**
     * Lets the kernel issue concurrent requests to this accessor; otherwise it serialises them.
     */
    protected void declareThreadSafe() {
        mThreadSafe = true;
    }

    public boolean isThreadSafe() {
        return mThreadSafe;
    }

    public abstract void onSource(INKFRequestContext aContext) throws Exception;
}
