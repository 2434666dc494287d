/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.layer0.nkf;

/**
 * What an endpoint sees of the kernel while it serves a request.
 */
public interface INKFRequestContext {
    /**
     * The request this context serves, or null outside any endpoint.
     */
    INKFRequest getThisRequest();

    INKFRequest createRequest(String aIdentifier) throws NKFException;

    INKFRequest createRequestToEndpoint(String aName) throws NKFException;

    Object issueRequest(INKFRequest aRequest) throws NKFException;

    INKFAsyncRequestHandle issueAsyncRequest(INKFRequest aRequest);

    INKFResponse createResponseFrom(Object aRepresentation);

    void logFormatted(int aLevel, String aMessageId, Object[] aValues);

    NKFException createFormattedException(String aExceptionId, String aMessageId, String aLocation,
                                          Exception aCause, Object[] aValues);
}
