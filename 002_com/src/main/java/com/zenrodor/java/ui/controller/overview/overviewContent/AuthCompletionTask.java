package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.storage.event.provider.ProviderResultEvent;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.controller.popup.ErrorPopup;

/**
 * Handles the different states of an auth completion event:
 * SUCCEEDED:
 *                           calls onAuthenticationSuccess
 * REFRESHED:
 *                           hides all dialogs of the list and clears it
 * FAILED_WITH_ERROR:
 *                           shows an error popup
 *                           clears local folder
 *
 */
class AuthCompletionTask implements Runnable {

    final ProviderResultEvent event;
    final AddProviderController controller;

    AuthCompletionTask(AddProviderController controller, ProviderResultEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public void run() {
        switch (event.getCode()) {
        case SUCCEEDED:
            controller.onAuthenticationSuccess();
            break;
        case REFRESHED:
            for (CustomDialog customDialog : controller.dialogList) {
                customDialog.hide();
            }
            controller.dialogList.clear();
            break;
        case FAILED_WITH_ERROR:
            new ErrorPopup(StringUtils.getString("LAB_Error"), StringUtils.getString("MSG_WrongEntries"),
                    controller.overviewGroundPane);
            controller.localFolder = "";
            break;
        default:
            break;
        }
    }
}
