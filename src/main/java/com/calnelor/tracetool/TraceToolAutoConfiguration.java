/*
 * Registers the tracing components as Spring beans, only when the property trace.tool.enabled
 * equals "true". One RequestService bean is passed to every component, so they all share its
 * per-thread request id, its per-thread flag and its map of collected traces. The Feign decoder is
 * marked primary so it is picked when several candidate decoder beans exist.
 */
package com.calnelor.tracetool;

import com.calnelor.tracetool.component.FeignDecoder;
import com.calnelor.tracetool.component.RequestService;
import com.calnelor.tracetool.component.RouteTraceControllerAspect;
import com.calnelor.tracetool.component.RouteTraceFilter;
import com.calnelor.tracetool.component.RouteTraceInterceptor;
import com.calnelor.tracetool.component.RouteTraceMessageConverter;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@ConditionalOnProperty(name = "trace.tool.enabled", havingValue = "true")
public class TraceToolAutoConfiguration {

    @Bean
    public RequestService requestService(){
        return new RequestService();
    }

    @Bean
    @Primary
    public FeignDecoder traceDecoder(final ObjectFactory<HttpMessageConverters> messageConverters, RequestService requestService){
        FeignDecoder feignDecoder = new FeignDecoder(messageConverters);
        feignDecoder.setRequestService(requestService);
        return feignDecoder;
    }

    @Bean
    public RouteTraceFilter routeTraceFilter(RequestService requestService){
        return new RouteTraceFilter(requestService);
    }

    @Bean
    public FilterRegistrationBean filterRegistrationBean(RequestService requestService){
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean();
        // Inside a @Configuration class this call goes through the Spring proxy, so it returns the
        // routeTraceFilter singleton rather than building a second filter.
        filterRegistrationBean.setFilter(routeTraceFilter(requestService));
        filterRegistrationBean.addUrlPatterns("/*");
        filterRegistrationBean.setName("routeTraceFilter");
        return filterRegistrationBean;
    }
    @Bean
    public RouteTraceMessageConverter converter(RequestService requestService){
        return new RouteTraceMessageConverter(requestService);
    }
    @Bean
    public RouteTraceControllerAspect routeTraceControllerAspect(RequestService requestService){
        return new RouteTraceControllerAspect(requestService);
    }
    @Bean
    public RouteTraceInterceptor routeTraceInterceptor(RequestService requestService){
        return new RouteTraceInterceptor(requestService);
    }

}
