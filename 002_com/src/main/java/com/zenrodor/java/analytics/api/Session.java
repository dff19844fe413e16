/*
 * Holds the identifying details of an analytics session, serialized with Jackson under the listed
 * property names. The public constructor gives a new session a random sessionId that never changes
 * afterward, while the other fields are volatile and may be reassigned later. The userId and
 * deviceId fields carry FieldTag, which the Encryptor uses to pick the fields it encrypts.
 */
package com.zenrodor.java.analytics.api;

import com.zenrodor.java.processing.FieldTag;
import com.zenrodor.java.common.encoding.Base64;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.SecureRandom;

public class Session
{
    @JsonProperty("sessionId")
    public final String sessionId;

    @FieldTag
    @JsonProperty("userId")
    public volatile String userId;

    @FieldTag
    @JsonProperty("deviceId")
    public volatile String deviceId;

    @JsonProperty("platform")
    public volatile String platform;

    @JsonProperty("clientId")
    public volatile String clientId;

    /**
     * Serialized under the JSON name bcVersion rather than appVersion, so the field and the
     * creator parameter must keep matching names.
     */
    @JsonProperty("bcVersion")
    public volatile String appVersion;

    @JsonProperty("accountType")
    public volatile String accountType;

    @JsonCreator
    private Session(@JsonProperty("sessionId") String sessionId,
                    @JsonProperty("userId") String userId,
                    @JsonProperty("deviceId") String deviceId,
                    @JsonProperty("platform") String platform,
                    @JsonProperty("clientId") String clientId,
                    @JsonProperty("bcVersion") String appVersion,
                    @JsonProperty("accountType") String accountType)
    {
        this.sessionId = sessionId;
        this.userId = userId;
        this.deviceId = deviceId;
        this.platform = platform;
        this.clientId = clientId;
        this.appVersion = appVersion;
        this.accountType = accountType;
    }

    private Session(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public Session()
    {
        sessionId = Base64.encodeToString(new SecureRandom().generateSeed(16), Base64.NO_WRAP);
    }

    /**
     * The copy keeps the same sessionId. Each volatile field is read once, so a change made
     * concurrently may appear in the copy for some fields and not for others.
     */
    public Session copy()
    {
        Session s = new Session(sessionId);
        s.userId = userId;
        s.deviceId = deviceId;
        s.platform = platform;
        s.clientId = clientId;
        s.appVersion = appVersion;
        s.accountType = accountType;
        return s;
    }
}
