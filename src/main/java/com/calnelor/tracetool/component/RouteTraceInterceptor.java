/*
 * Adds the current thread's request id to each outgoing Feign request as the trace_request_id
 * header, so the called service can attach its trace to the same id. The header is skipped when
 * there is no id or when trace.tool.propagate.enabled is not "true".
 */
package com.calnelor.tracetool.component;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

public class RouteTraceInterceptor implements RequestInterceptor {

    /**
     * Defaults to "true" when the property is absent.
     */
    @Value("${trace.tool.propagate.enabled:true}")
    private String propagate;

    private RequestService requestService;

    public RouteTraceInterceptor(RequestService requestService) {
        this.requestService = requestService;
    }

    @Override
    public void apply(RequestTemplate template) {
        String requestId = requestService.getRequestIdHolder().get();
        if(StringUtils.isNotBlank(requestId) && StringUtils.equals(propagate,"true")){
            template.header(TraceConstants.TRACE_KEY, requestId);
        }
    }

}
