/*
 * Maps an S3 Error document, where Code and Message are required and Region, RequestId and HostId
 * are optional.
 */
package com.zenrodor.java.s3.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, Simple skips any child element that has no field here instead of
 * failing.
 */
@Root(name = "Error", strict = false)
public class ErrorResponse {

    @Element(name = "Code")
    private String code;

    @Element(name = "Message")
    private String message;

    @Element(name = "Region", required = false)
    private String region;

    @Element(name = "RequestId", required = false)
    private String requestId;

    @Element(name = "HostId", required = false)
    private String hostId;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getRegion() {
        return region;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getHostId() {
        return hostId;
    }
}
