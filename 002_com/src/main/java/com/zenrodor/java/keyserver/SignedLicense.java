/*
 * Jackson-bound envelope of a signed license: base64 data plus a base64 signature over the decoded
 * data. It is tagged with an artifact name and version, which License.parseAndVerify requires to
 * be "license" and 1.
 */
package com.zenrodor.java.keyserver;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SignedLicense {

    @JsonProperty("artifact")
    String artifact;

    @JsonProperty("version")
    int version;

    @JsonProperty("data")
    String data;

    @JsonProperty("signature")
    String signature;

    public String getArtifact() {
        return artifact;
    }

    public int getVersion() {
        return version;
    }

    public String getData() {
        return data;
    }

    public String getSignature() {
        return signature;
    }
}
