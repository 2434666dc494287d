/*
 * Stand-in for the host kernel: not the host itself, only what this project calls of it.
 */
package org.dorvitor.layer0.kernel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.dorvitor.layer0.nkf.INKFAsyncRequestHandle;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * A kernel over a root folder that mounts accessors by name. It is itself the context from which a
 * caller outside any accessor issues requests; each request to an accessor is served in a context of
 * its own. Identifiers: res:/PATH reads the file PATH under the root folder, active:NAME runs the
 * accessor mounted under NAME, and pbv:NAME gives the by-value argument NAME of the request served.
 */
public class Kernel implements INKFRequestContext {
    private final File mRoot;
    private final Map<String, StandardAccessorImpl> mAccessors;
    private final Request mThisRequest;
    private Response mResponse;

    public Kernel(File aRoot) {
        this(aRoot, new ConcurrentHashMap<String, StandardAccessorImpl>(), null);
    }

    private Kernel(File aRoot, Map<String, StandardAccessorImpl> aAccessors, Request aThisRequest) {
        mRoot = aRoot;
        mAccessors = aAccessors;
        mThisRequest = aThisRequest;
    }

    public void mount(String aName, StandardAccessorImpl aAccessor) {
        mAccessors.put(aName, aAccessor);
    }

    public INKFRequest getThisRequest() {
        return mThisRequest;
    }

    public INKFRequest createRequest(String aIdentifier) {
        return new Request(this, aIdentifier);
    }

    public INKFRequest createRequestToEndpoint(String aName) throws NKFException {
        if (!mAccessors.containsKey(aName)) {
            throw new NKFException("No endpoint mounted under " + aName);
        }
        return createRequest("active:" + aName);
    }

    public Object issueRequest(INKFRequest aRequest) throws NKFException {
        Response response = issueForResponse(aRequest);
        return response == null ? null : response.getRepresentation();
    }

    /**
     * Issues the request and gives its response, with the representation class asked for, or null
     * where the accessor made no response.
     */
    public Response issueForResponse(INKFRequest aRequest) throws NKFException {
        Request request = (Request) aRequest;
        String identifier = request.getBase();
        Response response;
        if (identifier.startsWith("res:/")) {
            response = new Response(read(identifier.substring("res:/".length())));
        } else if (identifier.startsWith("active:")) {
            response = source(identifier.substring("active:".length()), request);
        } else if (identifier.startsWith("pbv:") && mThisRequest != null
                   && mThisRequest.getValue(identifier.substring("pbv:".length())) != null) {
            response = new Response(mThisRequest.getValue(identifier.substring("pbv:".length())));
        } else {
            throw new NKFException("No endpoint for " + identifier);
        }
        return response == null ? null : response.convertTo(request.getRepresentationClass());
    }

    private String read(String aPath) throws NKFException {
        try {
            return Files.readString(new File(mRoot, aPath).toPath());
        } catch (IOException e) {
            throw new NKFException("Cannot read res:/" + aPath, e);
        }
    }

    private Response source(String aName, Request aRequest) throws NKFException {
        StandardAccessorImpl accessor = mAccessors.get(aName);
        if (accessor == null) {
            throw new NKFException("No endpoint mounted under " + aName);
        }
        Kernel context = new Kernel(mRoot, mAccessors, aRequest);
        try {
            if (accessor.isThreadSafe()) {
                accessor.onSource(context);
            } else {
                synchronized (accessor) {
                    accessor.onSource(context);
                }
            }
        } catch (NKFException e) {
            throw e;
        } catch (Exception e) {
            throw new NKFException(e.toString(), e);
        }
        return context.mResponse;
    }

    public INKFAsyncRequestHandle issueAsyncRequest(INKFRequest aRequest) {
        FutureTask<Object> task = new FutureTask<Object>(() -> issueRequest(aRequest));
        new Thread(task).start();
        return () -> {
            try {
                return task.get();
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        };
    }

    public INKFResponse createResponseFrom(Object aRepresentation) {
        mResponse = new Response(aRepresentation);
        return mResponse;
    }

    public void logFormatted(int aLevel, String aMessageId, Object[] aValues) {
        System.err.println(aMessageId + " " + Arrays.toString(aValues));
    }

    public NKFException createFormattedException(String aExceptionId, String aMessageId, String aLocation,
                                                 Exception aCause, Object[] aValues) {
        return new NKFException(aExceptionId + " " + aMessageId + " at " + aLocation + " "
                                + Arrays.toString(aValues), aCause);
    }
}
