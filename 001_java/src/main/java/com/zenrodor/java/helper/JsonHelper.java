/*
 * Turns objects into JSON and back in three ways: through the shared JsonMapper serializer,
 * through a plain Jackson mapper that accepts empty beans, and through a typed mapper that stores
 * class names so values read back as their original classes. Every failure is logged to analytics
 * and rethrown as a new JsonHelperException built without the original exception.
 */
package com.zenrodor.java.helper;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

/**
 * Json helper.
 */
public class JsonHelper {

    private static final ObjectMapper typedMapper;
    private static final ObjectMapper plainMapper;

    static {
        typedMapper = new ObjectMapper();
        typedMapper.enableDefaultTyping();
        typedMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // This later call sets the typing mode, so type ids are written for every non-final type
        // and toObjectClassHandling can rebuild those types from Object.class.
        typedMapper.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL);

        plainMapper = new ObjectMapper();
        // With FAIL_ON_EMPTY_BEANS off, an object with no serializable properties becomes {}
        // instead of an error.
        plainMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    }

    public static String toJson(Object object) {
        try {
            return JsonMapper.JsonSerializer.serialize(object);
        } catch (JsonException e) {
            Logger.getAnalytics().errorWithException("json-helper to-json", e);
            throw new JsonHelperException();
        }
    }

    public static <T> T toObject(String data, Class<T> clazz) {
        try {
            return JsonMapper.JsonSerializer.read(data, clazz);
        } catch (JsonException e) {
            Logger.getAnalytics().errorWithException("json-helper to-object", e);
            throw new JsonHelperException();
        }
    }

    public static String toJsonIgnoreEmptyBeans(Object object) {
        try {
            return plainMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            Logger.getAnalytics().errorWithException("json-helper to-json-ignore-empty-beans", e);
            throw new JsonHelperException();
        }
    }

    public static String toJsonClassHandling(Object object) {
        try {
            return typedMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            Logger.getAnalytics().errorWithException("json-helper to-json-class-handling", e);
            throw new JsonHelperException();
        }
    }

    public static <T> T toObjectClassHandling(String data) {

        try {
            // The cast is unchecked: a wrong T surfaces as a ClassCastException where the caller
            // uses the value.
            return (T) typedMapper.readValue(data, Object.class);
        } catch (IOException e) {
            Logger.getAnalytics().errorWithException("json-helper to-object-class-handling", e);
            throw new JsonHelperException();
        }
    }
}
