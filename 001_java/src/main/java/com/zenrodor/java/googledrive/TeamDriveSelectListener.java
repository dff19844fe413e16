/*
 * Adapts a numeric result callback to team drive selection: it holds the authenticator and the
 * id-to-name map published by fetchTeamDrives, and forwards the chosen index to
 * GoogleDriveAuthenticator.selectTeamDrive, which resolves it against that map's keys.
 */
package com.zenrodor.java.googledrive;

import com.zenrodor.java.auth.callback.ResultCodeCallback;

import java.util.Map;

final class TeamDriveSelectListener implements ResultCodeCallback {

    private final GoogleDriveAuthenticator authentication;

    private final Map teamDrives;

    private TeamDriveSelectListener(GoogleDriveAuthenticator authentication, Map teamDrives) {
        this.authentication = authentication;
        this.teamDrives = teamDrives;
    }

    @Override
    public final void onResultCode(int index) {
        GoogleDriveAuthenticator.selectTeamDrive(this.authentication, this.teamDrives, index);
    }

    public static ResultCodeCallback create(GoogleDriveAuthenticator authentication, Map teamDrives) {
        return new TeamDriveSelectListener(authentication, teamDrives);
    }
}
