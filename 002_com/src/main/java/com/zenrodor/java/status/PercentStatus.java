/*
 * Holds a progress percentage and a status code string. It can be built directly, from a map keyed
 * "percentValue" and "code", or through the Jackson annotations on its fields.
 */
package com.zenrodor.java.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class PercentStatus {
    private static final String PERCENT_VALUE_KEY = "percentValue";
    private static final String CODE_KEY = "code";

    @JsonProperty(PERCENT_VALUE_KEY)
    private int percentValue;
    @JsonProperty(CODE_KEY)
    private String code;

    /**
     * Leaves percentValue at 0 and code at null.
     */
    protected PercentStatus() {
    }

    public PercentStatus(int percentValue, String code) {
        this.percentValue = percentValue;
        this.code = code;
    }

    public PercentStatus(Map<String, Object> values) {
        // The cast unboxes an Integer. It throws NullPointerException when the key is missing and
        // ClassCastException when the value is another number type, such as a Long.
        this.percentValue = (int) values.get(PERCENT_VALUE_KEY);
        this.code = (String) values.get(CODE_KEY);
    }

    public int getPercentValue() {
        return this.percentValue;
    }

    public String getCode() {
        return this.code;
    }
}
