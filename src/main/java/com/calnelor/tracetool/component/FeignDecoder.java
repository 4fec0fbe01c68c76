/*
 * Decodes Feign client responses. When the current thread carries a request id, it records the
 * call's URL, the parsed request body, the decoded response and any trace sent back by the called
 * service. That record is appended to the list kept under that id in the shared holder, and the
 * body is decoded with JsonUtils instead of the parent decoder. With no id, decoding is left
 * entirely to SpringDecoder.
 */
package com.calnelor.tracetool.component;

import com.fasterxml.jackson.databind.type.TypeFactory;

import feign.FeignException;
import feign.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringDecoder;

public class FeignDecoder extends SpringDecoder {
    /**
     * Must be set before decode runs; the one-argument constructor leaves it null, so the
     * configuration calls the setter.
     */
    private RequestService requestService;

    public FeignDecoder(ObjectFactory<HttpMessageConverters> messageConverters) {
        super(messageConverters);
    }

    @Override
    public Object decode(Response response, Type type) throws IOException, FeignException {
        String requestId = requestService.getRequestIdHolder().get();
        Object result = null;
        if(StringUtils.isNotBlank(requestId)){
            Object request = requestService.getRequestHolder().get(requestId);
            // The first traced call for this id starts the list; later calls append to the stored
            // one.
            if(request==null){
                request = new ArrayList(1);
            }
            Map<String,Object> body = new HashMap<>();
            // With no request body, no "request" entry is recorded.
            String requestStr = response.request().body() == null ? null : response.request().requestBody().asString();
            body.put("url", response.request().url());
            if(StringUtils.isNotBlank(requestStr)){
                // A leading "[" picks List, anything else Map; for example "[1,2]" becomes a List
                // and "{\"a\":1}" a Map.
                if(requestStr.startsWith("[")){
                    body.put("request", JsonUtils.fromJson(requestStr, List.class));
                }else{
                    body.put("request", JsonUtils.fromJson(requestStr, Map.class));
                }
            }
            // The whole body stream is read into a string here, so the parent decoder is not used
            // on this path.
            String responseBody = IOUtils.toString(response.body().asInputStream());
            String responseStr;
            // downstream responses carry their own trace after the separator
            if(StringUtils.isNotBlank(responseBody) && responseBody.contains(TraceConstants.SPLIT_SEPREATE)){
                // Part 0 is the called service's own response JSON and part 1 its trace list; any
                // further parts are ignored.
                String[] bodyArray = responseBody.split(TraceConstants.SPLIT_SEPREATE);
                responseStr = bodyArray[0];
                body.put("subTrace",JsonUtils.fromJson(bodyArray[1], List.class));
            }else{
                responseStr = responseBody;
            }
            // A blank response leaves result null, and null is both recorded and returned.
            if(StringUtils.isNotBlank(responseStr)){
                // Building a JavaType from the Feign target type keeps generic details, for
                // example the element type of List<Foo>.
                result = JsonUtils.fromJson(responseStr, TypeFactory.defaultInstance().constructType(type));
            }
            body.put("response", result);
            ((ArrayList)request).add(body);
            // Storing the list back is needed when it was just created above.
            requestService.getRequestHolder().put(requestId, request);
        }else{
            result = super.decode(response, type);
        }
        return result;
    }

    public FeignDecoder(ObjectFactory<HttpMessageConverters> messageConverters, RequestService requestService) {
        super(messageConverters);
        this.requestService = requestService;
    }

    public void setRequestService(RequestService requestService) {
        this.requestService = requestService;
    }
}
