/*
 * Jackson model of the Yandex Disk disk reply: total and used space.
 */
package com.zenrodor.java.storage.operator.yandex.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DiskInfo {

    @JsonProperty("total_space")
    private long totalSpace;

    @JsonProperty("used_space")
    private long usedSpace;

    @JsonProperty("trash_size")
    private long trashSize;

    public long getTotalSpace() {
        return this.totalSpace;
    }

    public long getUsedSpace() {
        return this.usedSpace;
    }

    public long getTrashSize() {
        return this.trashSize;
    }
}
