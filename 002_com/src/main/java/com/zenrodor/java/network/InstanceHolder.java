package com.zenrodor.java.network;

/**
 * holds the singleton instance of the NetworkManager
 */
class InstanceHolder {
    private InstanceHolder() {}

    public final static NetworkManager instance = new NetworkManager();
}
