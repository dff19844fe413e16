/*
 * Maps a JSON object whose keys are nine document MIME types onto one String field each, so
 * Jackson can read and write it. Each @JsonProperty carries the exact key text, because keys with
 * slashes, dots and hyphens cannot be Java identifiers. The getters and setters only return or
 * store their field, with no checks. A key absent from the JSON therefore leaves its field null.
 */
package com.zenrodor.java.f.e.f.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConvertibleMimeTypes {
    /**
     * The key must match the JSON text exactly, including case and punctuation; a one-character
     * difference leaves this field unset.
     */
    @JsonProperty("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
    private String applicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument;
    /**
     * The Java field name only approximates the key, so search by the annotation string when
     * tracing where a key is bound.
     */
    @JsonProperty("application/vnd.oasis.opendocument.text")
    private String applicationVndOasisOpendocumentText;
    @JsonProperty("text/html")
    private String textHtml;
    @JsonProperty("application/rtf")
    private String applicationRtf;
    @JsonProperty("text/plain")
    private String textPlain;
    @JsonProperty("application/pdf")
    private String applicationPdf;
    @JsonProperty("application/vnd.openxmlformats-officedocument.presentationml.presentation")
    private String applicationVndOpenxmlformatsOfficedocumentPresentationmlPresentation;
    /**
     * Unlike the other OpenDocument entry, this key carries an x- prefix, so JSON using the
     * unprefixed spreadsheet type does not bind to this field.
     */
    @JsonProperty("application/x-vnd.oasis.opendocument.spreadsheet")
    private String applicationXVndOasisOpendocumentSpreadsheet;
    @JsonProperty("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    private String applicationVndOpenxmlformatsOfficedocumentSpreadsheetmlSheet;

    /**
     * Each getter and setter pair is a direct read or write of one field; passing null to a setter
     * clears that value.
     */
    public String getApplicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument() {
        return applicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument;
    }

    public void setApplicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument(String applicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument) {
        this.applicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument = applicationVndOpenxmlformatsOfficedocumentWordprocessingmlDocument;
    }

    public String getApplicationVndOasisOpendocumentText() {
        return applicationVndOasisOpendocumentText;
    }

    public void setApplicationVndOasisOpendocumentText(String applicationVndOasisOpendocumentText) {
        this.applicationVndOasisOpendocumentText = applicationVndOasisOpendocumentText;
    }

    public String getTextHtml() {
        return textHtml;
    }

    public void setTextHtml(String textHtml) {
        this.textHtml = textHtml;
    }

    public String getApplicationRtf() {
        return applicationRtf;
    }

    public void setApplicationRtf(String applicationRtf) {
        this.applicationRtf = applicationRtf;
    }

    public String getTextPlain() {
        return textPlain;
    }

    public void setTextPlain(String textPlain) {
        this.textPlain = textPlain;
    }

    public String getApplicationPdf() {
        return applicationPdf;
    }

    public void setApplicationPdf(String applicationPdf) {
        this.applicationPdf = applicationPdf;
    }

    public String getApplicationVndOpenxmlformatsOfficedocumentPresentationmlPresentation() {
        return applicationVndOpenxmlformatsOfficedocumentPresentationmlPresentation;
    }

    public void setApplicationVndOpenxmlformatsOfficedocumentPresentationmlPresentation(String applicationVndOpenxmlformatsOfficedocumentPresentationmlPresentation) {
        this.applicationVndOpenxmlformatsOfficedocumentPresentationmlPresentation = applicationVndOpenxmlformatsOfficedocumentPresentationmlPresentation;
    }

    public String getApplicationXVndOasisOpendocumentSpreadsheet() {
        return applicationXVndOasisOpendocumentSpreadsheet;
    }

    public void setApplicationXVndOasisOpendocumentSpreadsheet(String applicationXVndOasisOpendocumentSpreadsheet) {
        this.applicationXVndOasisOpendocumentSpreadsheet = applicationXVndOasisOpendocumentSpreadsheet;
    }

    public String getApplicationVndOpenxmlformatsOfficedocumentSpreadsheetmlSheet() {
        return applicationVndOpenxmlformatsOfficedocumentSpreadsheetmlSheet;
    }

    public void setApplicationVndOpenxmlformatsOfficedocumentSpreadsheetmlSheet(String applicationVndOpenxmlformatsOfficedocumentSpreadsheetmlSheet) {
        this.applicationVndOpenxmlformatsOfficedocumentSpreadsheetmlSheet = applicationVndOpenxmlformatsOfficedocumentSpreadsheetmlSheet;
    }
}
