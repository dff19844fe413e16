/*
 * Loads in-app news for the current user and application settings and, when the load reports
 * success, opens a news dialog over the overview panes at the URL it found.
 */
package com.zenrodor.java.ui.controller.overview;

import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.news.InAppNewsUtils;
import com.zenrodor.java.ui.util.platform.DialogUtil;

class InAppNewsCheckTask implements Runnable {
    final AppContext zenrodorApp;
    final OverviewController controller;

    InAppNewsCheckTask(final OverviewController controller, final AppContext zenrodorApp) {
        this.controller = controller;
        this.zenrodorApp = zenrodorApp;
    }

    @Override
    public void run() {
        final InAppNewsUtils inAppNewsUtils = new InAppNewsUtils();
        // The load runs on whichever thread runs this task; only the dialog call goes to
        // Platform2.runAsync, and nothing is shown when the load returns false.
        if (inAppNewsUtils.loadInAppNews(this.zenrodorApp.SDK().getUser(), this.zenrodorApp.APPLICATION_SETTINGS())) {
            Platform2.runAsync(() -> {
                DialogUtil.showInAppNews(this.zenrodorApp, controller.overviewPane, controller.overviewGroundPane, inAppNewsUtils.getUrl());
            });
        }
    }
}
