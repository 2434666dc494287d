/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.layer0.nkf;

/**
 * The result an endpoint gives its issuer.
 */
public interface INKFResponse {
    void setMimeType(String aMimeType);
}
