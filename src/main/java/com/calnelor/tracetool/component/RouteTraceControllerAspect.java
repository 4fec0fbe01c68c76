package com.calnelor.tracetool.component;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class RouteTraceControllerAspect {

    @Resource
    private RequestService requestService;

    public RouteTraceControllerAspect(RequestService requestService) {
        this.requestService = requestService;
    }

    @Pointcut(value = "@within(org.springframework.web.bind.annotation.RestController)")
    public void pointcut2() {}

    @Pointcut(value = "@within(org.springframework.stereotype.Controller)")
    public void pointcut3() {}

    @Around("pointcut2() || pointcut3()")
    public Object doAround(ProceedingJoinPoint joinPoint) throws Throwable {
        try {
            Object reuslt = joinPoint.proceed();
            requestService.getRequestFlag().set("true");
            return reuslt;
        }catch (Throwable e){
            requestService.getRequestFlag().set("true");
            throw e;
        }
    }

}
