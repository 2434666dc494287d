/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.layer0.kernel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.NKFException;

/**
 * A request made by a context of the kernel: a base identifier, its arguments in the order added,
 * the objects passed by value and the representation class asked for.
 */
class Request implements INKFRequest {
    private final Kernel mCreator;
    private final String mBase;
    private final Map<String, String> mArguments = new LinkedHashMap<String, String>();
    private final Map<String, Object> mValues = new ConcurrentHashMap<String, Object>();
    private Class mRepresentationClass;

    Request(Kernel aCreator, String aBase) {
        mCreator = aCreator;
        mBase = aBase;
    }

    String getBase() {
        return mBase;
    }

    Object getValue(String aName) {
        return mValues.get(aName);
    }

    Class getRepresentationClass() {
        return mRepresentationClass;
    }

    public String getIdentifier() {
        StringBuilder result = new StringBuilder(mBase);
        for (Map.Entry<String, String> argument : mArguments.entrySet()) {
            result.append('+').append(argument.getKey()).append('@').append(argument.getValue());
        }
        return result.toString();
    }

    public String getArgumentValue(String aName) {
        return mArguments.get(aName);
    }

    public boolean argumentExists(String aName) {
        return mArguments.containsKey(aName);
    }

    public void addArgument(String aName, String aValue) throws NKFException {
        String value = aValue;
        if (value.startsWith("arg:")) {
            String from = value.substring("arg:".length());
            Request served = (Request) mCreator.getThisRequest();
            if (served == null || !served.argumentExists(from)) {
                throw new NKFException("No argument " + from + " to take " + aName + " from");
            }
            value = served.getArgumentValue(from);
        }
        mArguments.put(aName, value);
    }

    public void addArgumentByValue(String aName, Object aValue) {
        mValues.put(aName, aValue);
        mArguments.put(aName, "pbv:" + aName);
    }

    public void setRepresentationClass(Class aClass) {
        mRepresentationClass = aClass;
    }
}
