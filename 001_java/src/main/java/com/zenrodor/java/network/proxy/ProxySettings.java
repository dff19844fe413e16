package com.zenrodor.java.network.proxy;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ProxySettings {
    @JsonProperty("pacUrl")
    private URL pacUrl;

    @JsonProperty("proxyHost")
    private String proxyHost;

    /**
     * Primitive int, as is secureProxyPort, so an unset port reads as 0 rather than null.
     */
    @JsonProperty("proxyPort")
    private int proxyPort;

    @JsonProperty("username")
    private String username;

    @JsonProperty("password")
    private String password;

    @JsonProperty("secureProxyHost")
    private String secureProxyHost;

    @JsonProperty("secureProxyPort")
    private int secureProxyPort;

    @JsonProperty("secureUsername")
    private String secureUsername;

    @JsonProperty("securePassword")
    private String securePassword;

    /**
     * Leaves every field null or 0; fill it through the setters, each of which returns this, as in
     * new ProxySettings().setProxyHost(h).setProxyPort(p).
     */
    public ProxySettings() {

    }

    /**
     * Used by Jackson when reading JSON; each argument is bound by its property name, not its
     * position, so the parameter order need not match the JSON.
     */
    @JsonCreator
    private ProxySettings(@JsonProperty("pacUrl") URL pacUrl,
                          @JsonProperty("proxyHost") String proxyHost,
                          @JsonProperty("proxyPort") int proxyPort,
                          @JsonProperty("username") String username,
                          @JsonProperty("password") String password,
                          @JsonProperty("secureProxyHost") String secureProxyHost,
                          @JsonProperty("secureProxyPort") int secureProxyPort,
                          @JsonProperty("secureUsername") String secureUsername,
                          @JsonProperty("securePassword") String securePassword) {
        this.pacUrl = pacUrl;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.username = username;
        this.password = password;
        this.secureProxyHost = secureProxyHost;
        this.secureProxyPort = secureProxyPort;
        this.secureUsername = secureUsername;
        this.securePassword = securePassword;
    }

    public URL getPacUrl() {
        return this.pacUrl;
    }

    public ProxySettings setPacUrl(URL pacUrl) {
        this.pacUrl = pacUrl;
        return this;
    }

    public String getProxyHost() {
        return this.proxyHost;
    }

    public ProxySettings setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        return this;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    public ProxySettings setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    public String getUsername() {
        return this.username;
    }

    public ProxySettings setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return this.password;
    }

    public ProxySettings setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getSecureProxyHost() {
        return this.secureProxyHost;
    }

    /**
     * The parameter is named proxyHost, but the method writes only secureProxyHost.
     */
    public ProxySettings setSecureProxyHost(String proxyHost) {
        this.secureProxyHost = proxyHost;
        return this;
    }

    public int getSecureProxyPort() {
        return this.secureProxyPort;
    }

    public ProxySettings setSecureProxyPort(int secureProxyPort) {
        this.secureProxyPort = secureProxyPort;
        return this;
    }

    public String getSecureUsername() {
        return this.secureUsername;
    }

    public ProxySettings setSecureUsername(String secureUsername) {
        this.secureUsername = secureUsername;
        return this;
    }

    public String getSecurePassword() {
        return this.securePassword;
    }

    public ProxySettings setSecurePassword(String securePassword) {
        this.securePassword = securePassword;
        return this;
    }

    /*
     * The same values under the names the proxy dialogs and the HTTP client use: host/port are the
     * (http) proxy, alternate and https the secure proxy.
     */

    public String getHost() {
        return this.proxyHost;
    }

    public int getPort() {
        return this.proxyPort;
    }

    public String getAlternateHost() {
        return this.secureProxyHost;
    }

    public int getAlternatePort() {
        return this.secureProxyPort;
    }

    public String getAlternateUsername() {
        return this.secureUsername;
    }

    public String getAlternatePassword() {
        return this.securePassword;
    }

    public String getHttpHost() {
        return this.proxyHost;
    }

    public int getHttpPort() {
        return this.proxyPort;
    }

    public String getHttpsHost() {
        return this.secureProxyHost;
    }

    public int getHttpsPort() {
        return this.secureProxyPort;
    }

    public String getHttpsUsername() {
        return this.secureUsername;
    }

    public String getHttpsPassword() {
        return this.securePassword;
    }

    public ProxySettings setHttpHost(String proxyHost) {
        this.proxyHost = proxyHost;
        return this;
    }

    public ProxySettings setHttpPort(int proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    public ProxySettings setHttpsHost(String secureProxyHost) {
        this.secureProxyHost = secureProxyHost;
        return this;
    }

    public ProxySettings setHttpsPort(int secureProxyPort) {
        this.secureProxyPort = secureProxyPort;
        return this;
    }

    public ProxySettings setHttpsUsername(String secureUsername) {
        this.secureUsername = secureUsername;
        return this;
    }

    public ProxySettings setHttpsPassword(String securePassword) {
        this.securePassword = securePassword;
        return this;
    }

    @Override
    public String toString() {
        try {
            // HashMap gives the output keys in hash order, not the order in which they are put
            // here.
            Map<String, Object> result = new HashMap<>();
            result.put("pacUrl", this.pacUrl);
            result.put("proxyHost", this.proxyHost);
            result.put("proxyPort", this.proxyPort);
            result.put("username", Logger.obfuscate(this.username));
            result.put("password", Logger.obfuscate(this.password));
            result.put("secureProxyHost", this.secureProxyHost);
            result.put("secureProxyPort", this.secureProxyPort);
            result.put("secureUsername", Logger.obfuscate(this.secureUsername));
            result.put("securePassword", Logger.obfuscate(this.securePassword));

            return JsonMapper.INSTANCE.serialize(result);
        } catch (JsonException e) {
            return super.toString();
        }
    }
}
