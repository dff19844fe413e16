/*
 * An Amazon Cloud Drive node as 002's operator names it; same resource as Node.
 */
package com.zenrodor.java.quota;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NodeInfo extends com.zenrodor.java.storage.provider.amazon.model.Node {
}
