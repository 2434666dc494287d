/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.layer0.nkf;

/**
 * Failure of a request, raised by the kernel or by an endpoint.
 */
public class NKFException extends Exception {
    public NKFException(String aMessage) {
        super(aMessage);
    }

    public NKFException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
