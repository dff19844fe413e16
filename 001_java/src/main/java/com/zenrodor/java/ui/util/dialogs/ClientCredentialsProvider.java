/*
 * The client credentials provider that ServiceBinder installs for 001 (server.CacheAccess); the
 * same one ComponentInitializer installs for 002.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.util.platform.CacheProviderImpl;

public class ClientCredentialsProvider extends CacheProviderImpl {
}
