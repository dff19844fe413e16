/*
 * Maps an Error document from the storage service into its code, message, region, request id and
 * host id, for reporting a failed call.
 */
package com.zenrodor.java.storage.s3.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Error")
public class ErrorResponse {

    /**
     * Simple XML treats every element here as required by default. An error body that lacks any of
     * the four besides Region makes deserialization of this class fail; Region is optional.
     */
    @Element(name = "Code")
    private String code;

    @Element(name = "Message")
    private String message;

    @Element(name = "Region", required = false)
    private String region;

    @Element(name = "RequestId")
    private String requestId;

    @Element(name = "HostId")
    private String hostId;

    /**
     * Gets code.
     *
     * @return the value of code
     */
    public String getCode() {
        return code;
    }

    /**
     * Gets message.
     *
     * @return the value of message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets region.
     *
     * @return the value of region
     */
    public String getRegion() {
        return region;
    }

    /**
     * Gets requestId.
     *
     * @return the value of requestId
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * Gets hostId.
     *
     * @return the value of hostId
     */
    public String getHostId() {
        return hostId;
    }

}
