/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.layer0.nkf;

/**
 * A request to a resource identifier, with its arguments and the representation class asked for.
 */
public interface INKFRequest {
    String getIdentifier();

    String getArgumentValue(String aName);

    boolean argumentExists(String aName);

    /**
     * Folds "+name@value" into the identifier. A value "arg:x" takes the value of argument x of
     * the request that the creating context serves.
     */
    void addArgument(String aName, String aValue) throws NKFException;

    /**
     * Hands the object itself on, with "pbv:name" as the argument's value.
     */
    void addArgumentByValue(String aName, Object aValue);

    void setRepresentationClass(Class aClass);
}
