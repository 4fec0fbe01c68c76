/*
 * Wraps each method of classes annotated @RestController or @Controller. After the handler returns
 * or throws, it sets the per-thread flag to "true", which RouteTraceMessageConverter then checks.
 */
package com.calnelor.tracetool.component;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class RouteTraceControllerAspect {

    /**
     * The bean is built through the constructor, so this field already holds the shared
     * RequestService passed in.
     */
    @Resource
    private RequestService requestService;

    public RouteTraceControllerAspect(RequestService requestService) {
        this.requestService = requestService;
    }

    @Pointcut(value = "@within(org.springframework.web.bind.annotation.RestController)")
    public void restController() {}

    @Pointcut(value = "@within(org.springframework.stereotype.Controller)")
    public void controller() {}

    @Around("restController() || controller()")
    public Object doAround(ProceedingJoinPoint joinPoint) throws Throwable {
        try {
            Object result = joinPoint.proceed();
            // The flag is set only after proceed, so it stays unset while the handler runs; the
            // catch branch sets it too and rethrows the same exception.
            requestService.getRequestFlag().set("true");
            return result;
        }catch (Throwable e){
            requestService.getRequestFlag().set("true");
            throw e;
        }
    }

}
