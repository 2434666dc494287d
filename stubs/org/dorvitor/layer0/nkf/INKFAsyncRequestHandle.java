/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.layer0.nkf;

/**
 * A request running on another thread.
 */
public interface INKFAsyncRequestHandle {
    /**
     * Waits for the request and gives its result, or throws its failure.
     */
    Object join() throws Exception;
}
