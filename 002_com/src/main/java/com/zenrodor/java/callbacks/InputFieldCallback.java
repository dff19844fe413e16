/*
 * Passes a URL that was entered in an input field back to the caller.
 */
package com.zenrodor.java.callbacks;

public interface InputFieldCallback {

    void onUrlReceived(String url);

}
