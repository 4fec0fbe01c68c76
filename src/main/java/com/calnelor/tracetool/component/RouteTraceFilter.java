/*
 * Servlet filter that reads the trace header of each HTTP request and, when it is not blank,
 * stores its value in the request-id holder of the given RequestService while the rest of the
 * chain runs. The holder and the request flag are both cleared once the chain returns or throws.
 */
package com.calnelor.tracetool.component;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class RouteTraceFilter implements Filter {

    private RequestService requestService;

    public RouteTraceFilter(RequestService requestService) {
        this.requestService = requestService;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // The cast requires an HTTP request; any other ServletRequest fails here with
        // ClassCastException.
        String requestId = ((HttpServletRequest) servletRequest).getHeader(TraceConstants.TRACE_KEY);
        // A null, empty or whitespace-only header sets nothing, so such a request goes through
        // untraced.
        if(StringUtils.isNotBlank(requestId)){
            requestService.getRequestIdHolder().set(requestId);
        }
        try {
            filterChain.doFilter(servletRequest, servletResponse);
        }finally {
            // a pooled thread must not carry this request's trace into the next one
            requestService.getRequestIdHolder().remove();
            requestService.getRequestFlag().remove();
        }
    }

}
