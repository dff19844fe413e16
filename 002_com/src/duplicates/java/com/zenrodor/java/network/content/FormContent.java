/*
 * Wraps a map of form parameters as request content, stored and returned as the same map object.
 */
package com.zenrodor.java.network.content;

import java.util.Map;

public class FormContent extends Content {
    private Map<String, String> parameters;

    public FormContent(Map<String, String> parameters){
        this.parameters = parameters;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
