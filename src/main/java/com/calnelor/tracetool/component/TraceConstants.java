/*
 * Shared constants: the text that separates a response body from its trace, and the name of the
 * trace header.
 */
package com.calnelor.tracetool.component;

public class TraceConstants {

    /**
     * Built from the platform line separator, so splitting in FeignDecoder only matches when both
     * services produce the same separator.
     */
    public static final String SPLIT_SEPREATE = System.lineSeparator()+"=========================="+System.lineSeparator();

    public static final String TRACE_KEY = "trace_request_id";

}
