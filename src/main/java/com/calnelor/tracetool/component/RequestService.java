/*
 * Holds the state the trace components share: a per-thread request id and flag, plus one
 * process-wide concurrent map from request id to the trace collected for it.
 */
package com.calnelor.tracetool.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequestService {

    private ThreadLocal<String> requestIdHolder = new ThreadLocal<>();

    /**
     * The controller aspect sets this to "true"; the message converter reads it and clears it.
     */
    private ThreadLocal<String> requestFlag = new ThreadLocal<>();

    // TODO: 需要完善超时清理
    private ConcurrentHashMap<String,Object> requestHolder = new ConcurrentHashMap<>();

    public ThreadLocal<String> getRequestIdHolder() {
        return requestIdHolder;
    }

    public ThreadLocal<String> getRequestFlag() {
        return requestFlag;
    }

    // TODO: 需要定时清理，不然会内存溢出
    public Map<String,Object> getRequestHolder() {
        return requestHolder;
    }

}
