/*
 * A progress report with a percentage and a code. It can be built directly, filled by Jackson
 * through the JsonProperty keys, or read from a loosely typed map.
 */
package com.zenrodor.java.c.i.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class ProgressInfo {

    private static final String percentValueKey = "percentValue";
    private static final String codeKey = "code";

    @JsonProperty(percentValueKey)
    private int percentValue;

    @JsonProperty(codeKey)
    private String code;

    protected ProgressInfo() {
    }

    public ProgressInfo(int percentValue, String code) {
        this.percentValue = percentValue;
        this.code = code;
    }

    public ProgressInfo(Map<String, Object> data) {
        // The value is cast to Integer and unboxed. A missing key throws NullPointerException, and
        // a Long or other non-Integer value throws ClassCastException. A missing code simply stays
        // null.
        this.percentValue = (Integer) data.get(percentValueKey);
        this.code = (String) data.get(codeKey);
    }

    public int getPercentValue() {
        return percentValue;
    }

    public String getCode() {
        return code;
    }
}
