/*
 * Records the outcome of host and certificate-thumbprint checks and renders it as text. Setting
 * the allowed hosts or the allowed thumbprints marks the record as used; the other setters only
 * store values. toString prints "Not used" until one of those two setters has run. After that it
 * prints six labelled lines, and any array still null shows as "null".
 */
package com.zenrodor.java.network;

import java.util.Arrays;

public class TrustSettings {

    public void setHostsAllowed(String[] hostsAllowed) {
        this.hostsAllowed = hostsAllowed;
        // Only this setter and setThumbprintsAllowed change used. Calling only setHostChecked or
        // setHostVerified still leaves toString reporting "Not used".
        used = true;
    }
    public void setThumbprintsAllowed(String[] thumbprintsAllowed) {
        this.thumbprintsAllowed = thumbprintsAllowed;
        used = true;
    }

    public void setHostChecked(String hostChecked) {
        this.hostChecked = hostChecked;
    }

    public void setHostVerified(boolean hostVerified) {
        this.hostVerified = hostVerified;
    }

    public void setThumbprintsChecked(String[] thumbprintsChecked) {
        this.thumbprintsChecked = thumbprintsChecked;
    }

    public void setThumbprintVerified(boolean thumbprintVerified) {
        this.thumbprintVerified = thumbprintVerified;
    }

    private boolean used = false;
    private boolean hostVerified;
    private String hostChecked;
    private String[] hostsAllowed;
    private String[] thumbprintsChecked;
    private String[] thumbprintsAllowed;
    private boolean thumbprintVerified;

    @Override
    public String toString() {

        if (!used) {
            return "Not used";
        }

        StringBuilder builder = new StringBuilder();

        builder.append("Host verified: ");
        builder.append(hostVerified);
        builder.append("\n");

        builder.append("Host checked: ");
        builder.append(hostChecked);
        builder.append("\n");

        builder.append("Hosts allowed: ");
        builder.append(Arrays.toString(hostsAllowed));
        builder.append("\n");

        builder.append("Certificate Thumbprint verified: ");
        builder.append(thumbprintVerified);
        builder.append("\n");

        builder.append("Certificate Thumbprints checked: ");
        builder.append(Arrays.toString(thumbprintsChecked));
        builder.append("\n");

        builder.append("Certificate Thumbprints allowed: ");
        // The last line gets no trailing newline, unlike the five before it.
        builder.append(Arrays.toString(thumbprintsAllowed));

        return builder.toString();
    }


}
