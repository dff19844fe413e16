/*
 * The background work of DialogFactory.showPasswordDialog: unlocks the organization's master key
 * of the signed-in account with the password typed into the dialog. It fails (and the dialog's
 * failure handler, MasterKeyUnlockFailedHandler, reports it) when the password does not unlock the key.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.extensions.AdvancedPasswordField;

import javafx.concurrent.Task;

final class MasterKeyUnlockTask extends Task<Void> {

    private final String password;
    private final CancelToken token;

    MasterKeyUnlockTask(AdvancedPasswordField passwordField, CancelToken token) {
        // the password is read on the UI thread, when the task is built
        this.password = passwordField.getText();
        this.token = token;
    }

    @Override
    protected Void call() throws Exception {
        ZenrodorApp.CORE().getAccountService().unlockMasterKey(password, token);
        return null;
    }
}
