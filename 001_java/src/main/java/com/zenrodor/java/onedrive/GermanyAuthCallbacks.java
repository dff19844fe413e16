/*
 * Callbacks for the interactive Microsoft login that add a way to move a worldwide session to the
 * Germany cloud, either when a Germany login page appears or as an explicit retry.
 */
package com.zenrodor.java.onedrive;

import com.zenrodor.java.auth.callback.ValidationCallback;

public interface GermanyAuthCallbacks extends ValidationCallback {
    /**
     * Switches to the Germany cloud if the given url points to the Germany login host.
     *
     * @param redirectUrl the url to check.
     * @return the germany login url, or null if no switch is done.
     */
    String switchToGermanyUrl(String redirectUrl);

    /**
     * Initiates the Germany login.
     *
     * @return true if the login was restarted for Germany, false if it already uses Germany.
     */
    boolean retryWithGermany();
}
