/*
 * The name under which the WebDAV accounts CloudMe, Cubby, the generic WebDAV, Smartdrive and
 * Storegate extend AbstractWebDavAccount, which holds the whole account: the stored settings,
 * the PROPFIND check of connect and the hooks the variants override.
 */
package com.zenrodor.java.cloud.webdav;

public abstract class WebDavProvider extends AbstractWebDavAccount {

    public WebDavProvider() {

        super();
    }

    protected WebDavProvider(String baseUrl, String username, String password, String certificateThumbprint) {

        super(baseUrl, username, password, certificateThumbprint);
    }
}
