/*
 * Receives the stored parameters of an account when its authentication starts (null when there
 * are none yet, so the authorize flow has to run), or that the start was cancelled; the name
 * 002's Dropbox authenticator gives AccountCallback.
 */
package com.zenrodor.java.storage.auth;

import com.zenrodor.java.cloud.callback.AccountCallback;

public interface AuthCallback extends AccountCallback {
}
