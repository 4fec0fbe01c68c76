package com.calnelor.tracetool.example;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host service: POST /hop passes its body on to ${next.url} while "hops" is above 0,
 * GET /hop?hops=N does the same with a Feign call that sends no body and answers a list.
 */
@SpringBootApplication
@EnableFeignClients
public class ExampleApplication {

    /**
     * The url is resolved from next.url at startup, so every instance needs that property.
     */
    @FeignClient(name = "next", url = "${next.url}")
    public interface NextClient {
        @PostMapping("/hop")
        Map hop(@RequestBody Map body);

        @GetMapping("/hop")
        List<Map> hop(@RequestParam("hops") int hops);
    }

    @RestController
    public static class HopController {

        @Resource
        private NextClient nextClient;

        @PostMapping("/hop")
        public Map hop(@RequestBody Map body) {
            // Jackson may decode the number as any Number subtype, hence the cast to Number; a
            // missing hops key throws NullPointerException here.
            int hops = ((Number) body.get("hops")).intValue();
            if(hops <= 0){
                return body;
            }
            // The received map is changed in place and passed on, so the reply of the last node,
            // with hops 0, travels back up the chain unchanged.
            body.put("hops", hops - 1);
            return nextClient.hop(body);
        }

        @GetMapping("/hop")
        public List<Map> hop(@RequestParam("hops") int hops) {
            // For hops 1 this makes one Feign call with 0, whose answer is the single-entry list
            // with hops 0.
            return hops <= 0 ? Collections.singletonList(Collections.singletonMap("hops", hops)) : nextClient.hop(hops - 1);
        }
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

}
