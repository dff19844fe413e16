/*
 * The failure handler of DialogFactory.showPasswordDialog's unlock task: closes the busy dialog and
 * tells the user that the password did not unlock the master key. The password dialog stays open
 * for another try.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.core.Localization;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.Popup;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.layout.Pane;

final class MasterKeyUnlockFailedHandler implements EventHandler<WorkerStateEvent> {

    private final Pane dialogHost;
    private final CustomDialog busyDialog;

    MasterKeyUnlockFailedHandler(Pane dialogHost, CustomDialog busyDialog) {
        this.dialogHost = dialogHost;
        this.busyDialog = busyDialog;
    }

    @Override
    public void handle(WorkerStateEvent event) {
        Logger.getInstance().warnWithException("dialog-factory unlock-master-key | failed", event.getSource().getException());
        busyDialog.hide();
        Popup.show(dialogHost, Popup.Type.ERROR, Localization.getString("LAB_Error"), Localization.getString("MSG_WrongPassword"));
    }
}
