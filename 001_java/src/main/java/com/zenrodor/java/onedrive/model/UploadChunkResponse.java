/*
 * Holds the JSON reply to one chunk of a resumable upload, bound by Jackson, and reports whether
 * it carried an error and where the next chunk should start.
 */
package com.zenrodor.java.onedrive.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UploadChunkResponse {

    @JsonProperty("error")
    private Object error;

    @JsonProperty("nextExpectedRanges")
    private String[] ranges;

    public void setError(Object error) {
        this.error = error;
    }

    public void setRanges(String[] ranges) {
        this.ranges = ranges;
    }

    public boolean hasError() {
        if (error != null) {
            return true;
        }

        return false;
    }

    /**
     * Returns the start of the first listed range, e.g. "327680-" gives 327680, or -1 when no
     * ranges were sent.
     */
    public long getOffset() {
        long offset = -1;

        if (ranges != null && ranges.length > 0) {
            offset = Long.valueOf(ranges[0].substring(0, ranges[0].indexOf("-")));
        }

        return  offset;
    }
}
