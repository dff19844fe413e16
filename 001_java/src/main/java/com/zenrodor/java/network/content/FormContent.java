/*
 * Form payload whose content type is always application/x-www-form-urlencoded; the key/value map
 * is kept by reference, so later changes to it show up in the request.
 */
package com.zenrodor.java.network.content;

import java.util.Map;

public class FormContent extends RequestContent {

    private Map<String, String> formData;

    public FormContent(Map<String, String> formData) {
        super("application/x-www-form-urlencoded");
        this.formData = formData;
    }

    public Map<String, String> getFormData() {
        return formData;
    }

    public Map<String, String> getFields() {
        return formData;
    }

    public Map<String, String> getParameters() {
        return formData;
    }
}
