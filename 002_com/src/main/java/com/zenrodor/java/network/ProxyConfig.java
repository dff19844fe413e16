/*
 * Holds one proxy setup as a mutable bean that Jackson can build from JSON and that callers can
 * fill through chained setters. It keeps two separate host, port and credential groups, a plain
 * one and a secure one, plus an optional PAC URL. Nothing here checks that a group is complete or
 * chooses between the groups. toString renders the settings as a JSON string through Parsers.json,
 * with the four credential fields first passed through a Logger helper.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * represents a proxy configuration with http and https proxy settings
 */
public class ProxyConfig {
	@JsonProperty("pacUrl")
	private URL pacUrl;
	
	@JsonProperty("proxyHost")
	private String proxyHost;
	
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
	 * Leaves every reference field null and both ports 0, so a config made this way names no proxy
	 * until setters fill it in.
	 */
	public ProxyConfig() {

	}

	/**
	 * Jackson calls this creator when reading JSON and binds each argument by the property name in
	 * its annotation. These names must stay in step with the field annotations, or reading and
	 * writing would use different keys.
	 */
	@JsonCreator
	private ProxyConfig(@JsonProperty("pacUrl") URL pacUrl, @JsonProperty("proxyHost") String proxyHost, @JsonProperty("proxyPort") int proxyPort,
						@JsonProperty("username") String username, @JsonProperty("password") String password, @JsonProperty("secureProxyHost") String secureProxyHost,
						@JsonProperty("secureProxyPort") int secureProxyPort, @JsonProperty("secureUsername") String secureUsername,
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
	
	/**
	 * Each setter stores the value as given and returns this, so calls chain, e.g. new
	 * ProxyConfig().setProxyHost(h).setProxyPort(8080). Ports get no range check.
	 */
	public ProxyConfig setPacUrl(URL pacUrl) {
		this.pacUrl = pacUrl;
		return this;
	}
	
	public String getProxyHost() {
        return this.proxyHost;
    }

    public ProxyConfig setProxyHost(String httpHost) {
        this.proxyHost = httpHost;
        return this;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    public ProxyConfig setProxyPort(int httpPort) {
        this.proxyPort = httpPort;
        return this;
    }

    public String getUsername() {
        return this.username;
    }

    public ProxyConfig setUsername(String httpUsername) {
        this.username = httpUsername;
        return this;
    }

    public String getPassword() {
        return this.password;
    }

    public ProxyConfig setPassword(String httpPassword) {
        this.password = httpPassword;
        return this;
    }

    public String getSecureProxyHost() {
        return this.secureProxyHost;
    }

    public ProxyConfig setSecureProxyHost(String httpsHost) {
        this.secureProxyHost = httpsHost;
        return this;
    }

    public int getSecureProxyPort() {
        return this.secureProxyPort;
    }

    public ProxyConfig setSecureProxyPort(int httpsPort) {
        this.secureProxyPort = httpsPort;
        return this;
    }

    public String getSecureUsername() {
        return this.secureUsername;
    }

    public ProxyConfig setSecureUsername(String httpsUsername) {
        this.secureUsername = httpsUsername;
        return this;
    }

    public String getSecurePassword() {
        return this.securePassword;
    }

    public ProxyConfig setSecurePassword(String httpsPassword) {
        this.securePassword = httpsPassword;
        return this;
    }

    @Override
    public String toString() {
        try {
            // A HashMap keeps no key order, so the JSON fields may come out in any order.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("pacUrl", this.pacUrl);
            map.put("proxyHost", this.proxyHost);
            map.put("proxyPort", this.proxyPort);
            // Credentials go in only after passing through the Logger helper; the PAC URL, hosts
            // and ports are written unchanged.
            map.put("username", Logger.obfuscate(this.username));
            map.put("password", Logger.obfuscate(this.password));
            map.put("secureProxyHost", this.secureProxyHost);
            map.put("secureProxyPort", this.secureProxyPort);
            map.put("secureUsername", Logger.obfuscate(this.secureUsername));
            map.put("securePassword", Logger.obfuscate(this.securePassword));

            return Parsers.json.serialize(map);
        } catch (ParserException ex) {
            return super.toString();
        }
    }
}
