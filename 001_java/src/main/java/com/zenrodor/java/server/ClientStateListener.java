package com.zenrodor.java.server;

/**
 * Listener for changes of the client state.
 */
public interface ClientStateListener {

	/**
	 * Called when the client state changed.
	 * 
	 * @param clientState
	 *            the new client state
	 */
	void onClientStateChanged(String clientState);

}
