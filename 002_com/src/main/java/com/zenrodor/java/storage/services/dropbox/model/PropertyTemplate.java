package com.zenrodor.java.storage.services.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * model representing the information of a template used to add properties (custom metadata of an entry)
 */
public class PropertyTemplate {

    /**
     * the id of this template
     */
    @JsonProperty("template_id")
    private String templateId;

    /**
     * list of fields associated with this template
     */
    @JsonProperty("fields")
    private List<PropertyField> fields;

    /**
     * returns the id of this template
     * 
     * @return The id of this template
     */
    public String getTemplateId() {
        return templateId;
    }

    /**
     * returns list of fields associated with this template
     * 
     * @return List of fields of this template
     */
    public List<PropertyField> getFields() {
        return fields;
    }

}
