/*
 * Integration tests that start five instances of the example service in one JVM, chain them
 * through next.url, and send requests with and without the trace header. They check both the plain
 * answer and the trace appended to it. The services are started once before all tests and closed
 * after them. A traced answer is split at TraceConstants.SPLIT_SEPREATE into the body and a JSON
 * list of call records with url, request, response and subTrace keys.
 */
package com.calnelor.tracetool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calnelor.tracetool.component.JsonUtils;
import com.calnelor.tracetool.component.TraceConstants;
import com.calnelor.tracetool.example.ExampleApplication;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/** Runs the example as real services on random ports: c <- b <- a, and two more that call b. */
class TraceToolTest {

    private static final List<ConfigurableApplicationContext> services = new ArrayList<>();

    private static String c, b, a, noPropagate, disabled;

    @BeforeAll
    static void startServices() {
        // c starts first because each later service needs the URL of the one it calls; c is only
        // sent hop counts of 0, so its own next.url is never called.
        c = start("http://localhost:1");
        b = start(c);
        a = start(b);
        // Both variants forward to b, so b's call to c can only show up in their trace through
        // propagation.
        noPropagate = start(b, "--trace.tool.propagate.enabled=false");
        disabled = start(b, "--trace.tool.enabled=false");
    }

    @AfterAll
    static void stopServices() {
        services.forEach(ConfigurableApplicationContext::close);
    }

    private static String start(String next, String... args) {
        // server.port=0 lets the embedded server pick a free port, read back afterwards from
        // local.server.port; ArrayUtils.add puts next.url after any extra args.
        ConfigurableApplicationContext service = new SpringApplicationBuilder(ExampleApplication.class)
                .properties("server.port=0").run(ArrayUtils.add(args, "--next.url=" + next));
        services.add(service);
        return "http://localhost:" + service.getEnvironment().getProperty("local.server.port");
    }

    private static HttpHeaders headers(String traceId) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.ALL));
        if(traceId != null){
            headers.set(TraceConstants.TRACE_KEY, traceId);
        }
        return headers;
    }

    private static String post(String url, String traceId, int hops) {
        // The body is built by hand: posting hops 2 to a makes a send hops 1 to b, b send hops 0
        // to c, and c echo it back.
        return new RestTemplate().postForObject(url + "/hop", new HttpEntity<>("{\"hops\":" + hops + ",\"msg\":\"hi\"}", headers(traceId)), String.class);
    }

    private static List<Map> trace(String answer) {
        // Exactly two parts are required, so the body must not contain the separator; a trace part
        // of null parses to null, which the first test relies on.
        String[] parts = answer.split(TraceConstants.SPLIT_SEPREATE);
        assertEquals(2, parts.length);
        return JsonUtils.fromJson(parts[1], List.class);
    }

    @Test
    void tracedRequestListsEachCallWithTheDownstreamTraceNested() {
        String answer = post(a, "t-chain", 2);
        assertEquals("{\"hops\":0,\"msg\":\"hi\"}", answer.split(TraceConstants.SPLIT_SEPREATE)[0]);
        List<Map> calls = trace(answer);
        // a made only one call, to b; b's call to c appears nested under subTrace rather than as a
        // second entry.
        assertEquals(1, calls.size());
        assertEquals(b + "/hop", calls.get(0).get("url"));
        // request is the body as a sent it, already decremented to 1, and response is what came
        // back.
        assertEquals(JsonUtils.fromJson("{\"hops\":1,\"msg\":\"hi\"}", Map.class), calls.get(0).get("request"));
        assertEquals(JsonUtils.fromJson("{\"hops\":0,\"msg\":\"hi\"}", Map.class), calls.get(0).get("response"));
        Map sub = ((List<Map>) calls.get(0).get("subTrace")).get(0);
        assertEquals(c + "/hop", sub.get("url"));
        assertEquals(JsonUtils.fromJson("{\"hops\":0,\"msg\":\"hi\"}", Map.class), sub.get("request"));
        // a traced request that makes no call answers its body and null
        assertNull(trace(post(c, "t-none", 0)));
    }

    @Test
    void requestWithoutOrWithBlankHeaderGetsThePlainBody() {
        assertEquals("{\"hops\":0,\"msg\":\"hi\"}", post(a, null, 2));
        // A whitespace-only header is treated like no header, so no trace is appended.
        assertEquals("{\"hops\":0,\"msg\":\"hi\"}", post(a, " ", 2));
    }

    @Test
    void callWithoutBodyIsRecordedWithoutRequestAndItsGenericAnswerDecoded() {
        // With hops=1, b calls c with hops=0 through the bodyless GET method, so the record has no
        // request key and its response is the decoded list.
        String answer = new RestTemplate().exchange(b + "/hop?hops=1", HttpMethod.GET, new HttpEntity<>(headers("t-get")), String.class).getBody();
        Map call = trace(answer).get(0);
        assertEquals(c + "/hop?hops=0", call.get("url"));
        assertEquals(Collections.singletonList(Collections.singletonMap("hops", 0)), call.get("response"));
        assertFalse(call.containsKey("request"));
    }

    @Test
    void noPropagationRecordsTheCallWithoutSubTrace() {
        // With propagation off, noPropagate still records its own call to b but carries nothing of
        // what b did.
        List<Map> calls = trace(post(noPropagate, "t-local", 2));
        assertEquals(b + "/hop", calls.get(0).get("url"));
        assertFalse(calls.get(0).containsKey("subTrace"));
    }

    @Test
    void disabledServiceIgnoresTheHeader() {
        // With the tool disabled, even a traced request answers only the body.
        assertEquals("{\"hops\":0,\"msg\":\"hi\"}", post(disabled, "t-off", 2));
    }

    /**
     * open has no view and shown belongs to the Viewed view, so writing with that view drops open.
     */
    static class Viewed {
        public String open = "open";
        @JsonView(Viewed.class)
        public String shown = "shown";
    }

    @Test
    void viewWritesOnlyItsFieldsAndPlainWritesAll() {
        assertEquals("{\"shown\":\"shown\"}", JsonUtils.toJson(new Viewed(), Viewed.class));
        assertEquals("{\"open\":\"open\",\"shown\":\"shown\"}", JsonUtils.toJson(new Viewed()));
    }

}
