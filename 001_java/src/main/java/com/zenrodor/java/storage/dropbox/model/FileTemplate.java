/*
 * Jackson binding for a template id and its TemplateField list. If the JSON omits fields, it is
 * null rather than empty.
 */
package com.zenrodor.java.storage.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FileTemplate {
    @JsonProperty("template_id")
    private String templateId;
    @JsonProperty("fields")
    private List<TemplateField> fields;

    public String getTemplateId() {
        return this.templateId;
    }

    public List<TemplateField> getFields() {
        return this.fields;
    }
}
