/*
 * Static JSON helpers that share one ObjectMapper, built on first use. On read, unknown properties
 * are ignored; on write, empty beans are allowed and null fields are left out. Every method logs a
 * warning and rethrows any failure wrapped in a RuntimeException; the read methods also log the
 * input text.
 */
package com.calnelor.tracetool.component;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

public class JsonUtils {

    private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

    private static ObjectMapper objectMapper;
    /**
     * Returns the cached mapper once the static field is set; otherwise it builds and caches one.
     */
    private static ObjectMapper objectMapper() {
        if (objectMapper != null) {
            return objectMapper;
        }

        Jackson2ObjectMapperBuilder builder = new Jackson2ObjectMapperBuilder();
        builder.featuresToDisable(SerializationFeature.FAIL_ON_EMPTY_BEANS,
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        builder.serializationInclusion(JsonInclude.Include.NON_NULL);

        objectMapper = builder.build();
        return objectMapper;
    }


    /**
     * 将对象转成json
     */
    public static String toJson(Object value) {
        try {
            return objectMapper().writeValueAsString(value);
        } catch (Exception e) {
            logger.warn(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * 将对象转成json
     */
    public static String toJson(Object value, Class<?> jsonView) {
        try {
            objectMapper = objectMapper();
            // With default view inclusion off, properties that carry no @JsonView are left out of
            // the view output.
            objectMapper.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
            String json = objectMapper.writerWithView(jsonView).writeValueAsString(value);
            // Turns the feature back on so the shared mapper keeps its default behaviour for the
            // other helpers.
            objectMapper.enable(MapperFeature.DEFAULT_VIEW_INCLUSION);
            return json;
        } catch (Exception e) {
            logger.warn(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * 将json转成对象
     */
    public static <T> T fromJson(String json, Class<T> valueType) {
        try {
            // For example, reading "{\"a\":1}" with Map.class yields a map holding a -> 1.
            return objectMapper().readValue(json, valueType);
        } catch (Exception e) {
            logger.warn(e.getMessage() + ", json : " + json);
            throw new RuntimeException(e);
        }
    }

    /**
     * 将json转成对象
     */
    public static <T> T fromJson(String json, TypeReference<T> typeReference) {
        try {
            return objectMapper().readValue(json, typeReference);
        } catch (Exception e) {
            logger.warn(e.getMessage() + ", json : " + json);
            throw  new RuntimeException(e);
        }
    }

    /**
     * 将json转成对象
     */
    public static <T> T fromJson(String json, JavaType javaType) {
        try {
            // This overload is used by FeignDecoder, where the target type is built at run time.
            return objectMapper().readValue(json, javaType);
        } catch (Exception e) {
            logger.warn(e.getMessage() + ", json : " + json);
            throw  new RuntimeException(e);
        }
    }
}
