/*
 * A Spring MVC message converter that only writes responses. When the thread has a request id, it
 * writes the handler's return value as JSON, then the separator, then the trace collected under
 * that id. FeignDecoder on the calling side splits that combined body. Before writing, the id, the
 * flag and the map entry are cleared.
 */
package com.calnelor.tracetool.component;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

public class RouteTraceMessageConverter implements HttpMessageConverter<Object> {

    private static final Logger logger = LoggerFactory.getLogger(RouteTraceMessageConverter.class);

    private MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter = new MappingJackson2HttpMessageConverter();

    public RouteTraceMessageConverter(RequestService requestService) {
        this.requestService = requestService;
    }

    private RequestService requestService;

    @Override
    public boolean canRead(Class<?> aClass, MediaType mediaType) {
        // Never reads, so request bodies are always left to other converters.
        return false;
    }

    @Override
    public boolean canWrite(Class<?> aClass, MediaType mediaType) {
        String requestId = this.requestService.getRequestIdHolder().get();
        String flag = this.requestService.getRequestFlag().get();
        // Needs an id plus either the flag or a non-null media type; for example, id "abc" with no
        // flag and a null media type gives false. When those hold, the choice goes to the Jackson
        // converter.
        if(StringUtils.isNotBlank(requestId) && (StringUtils.isNotBlank(flag) ||mediaType!=null )){
            return mappingJackson2HttpMessageConverter.canWrite(aClass, mediaType);
        }else{
            return false;
        }
    }

    @Override
    public List<MediaType> getSupportedMediaTypes() {
        // MediaType.ALL advertises support for any content type.
        List list = new ArrayList<>(1);
        list.add(MediaType.ALL);
        return list;
    }

    @Override
    public Object read(Class<?> aClass, HttpInputMessage httpInputMessage) throws IOException, HttpMessageNotReadableException {
        return null;
    }

    @Override
    public void write(Object o, MediaType mediaType, HttpOutputMessage httpOutputMessage) throws IOException, HttpMessageNotWritableException {
        String requestId = requestService.getRequestIdHolder().get();
        // With no id nothing is written to the body.
        if(StringUtils.isNotBlank(requestId)){
            Object request = requestService.getRequestHolder().get(requestId);
            // With no traced Feign calls the entry is missing, so the appended part is the JSON
            // text null.
            String appendBody = JsonUtils.toJson(request);
            // Clears the per-thread values and the map entry so a reused thread does not carry
            // this id into its next request.
            this.requestService.getRequestIdHolder().remove();
            this.requestService.getRequestFlag().remove();
            this.requestService.getRequestHolder().remove(requestId);
            logger.info("o===={}",JsonUtils.toJson(o));
            // response body followed by the collected trace of this request
            httpOutputMessage.getBody().write((JsonUtils.toJson(o)+ TraceConstants.SPLIT_SEPREATE+appendBody).getBytes("utf-8"));
        }
    }

}
