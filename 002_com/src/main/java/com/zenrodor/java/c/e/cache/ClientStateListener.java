package com.zenrodor.java.c.e.cache;

public interface ClientStateListener {
    /**
     * Fires when the clientState changed.
     *
     * @param clientState The new client state
     */
    void onClientStateChanged(String clientState);
}
