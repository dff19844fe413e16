/*
 * Builds a toolbar with the app name on the left and a hamburger menu on the right whose options
 * depend on the current model target. The constructor subscribes to the view model's model stream
 * and rebuilds the menu on the main scheduler for each distinct model. Picking an option waits 250
 * ms, hides the popup, then calls a view model command or toggles logging. All subscriptions share
 * one CompositeDisposable, so dispose() stops both rendering and pending selections.
 */
package com.zenrodor.java.ui.presession;

import com.annimon.stream.Stream;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.logging.Logger;
import com.jfoenix.controls.JFXHamburger;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXPopup;
import com.jfoenix.controls.JFXRippler;
import com.jfoenix.controls.JFXToolbar;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Label;
import javafx.scene.text.Text;

public class Toolbar extends JFXToolbar {

    private ViewModel viewModel;
    /**
     * Holds the model subscription and every delayed selection action, so one dispose() call
     * cancels them all.
     */
    private CompositeDisposable toolbarDisposable;

    /**
     * Each label is created once and reused by every render, so onSelectOption can match the
     * selected item by reference.
     */
    private Label signInLabel;
    private Label localAccountLabel;
    private Label proxySettingsLabel;
    private Label loggingLabel;

    public Toolbar(ViewModel viewModel) {
        this.viewModel = viewModel;
        this.toolbarDisposable = new CompositeDisposable();

        var zenrodor = new Label(Localization.getString("LAB_Zenrodor"));
        this.setLeftItems(zenrodor);

        this.signInLabel = new Label(Localization.getString("LAB_SignIn"));
        this.localAccountLabel = new Label(Localization.getString("LAB_LocalAccount"));
        this.proxySettingsLabel = new Label(Localization.getString("LAB_EditProxySettings"));
        this.loggingLabel = new Label(Logger.isEnabled() ? Localization.getString("LAB_DisableLogging") : Localization.getString("LAB_EnableLogging"));

        // Equal consecutive models are skipped, and rendering is moved to the main scheduler
        // because it builds UI nodes.
        this.toolbarDisposable.add(
                this.viewModel.model()
                        .distinctUntilChanged()
                        .observeOn(AppInfo.getMainScheduler())
                        .subscribe(this::render));
    }

    /**
     * Once disposed, RxJava disposes any later addition at once, so clicks after this have no
     * effect.
     */
    public void dispose() {
        this.toolbarDisposable.dispose();
    }

    private void onSelectOption(JFXPopup popup, JFXListView<Label> view) {
        this.toolbarDisposable.add(
                Observable.just(1)
                        .delay(250, TimeUnit.MILLISECONDS)
                        .subscribeOn(AppInfo.getIoScheduler())
                        .observeOn(AppInfo.getMainScheduler())
                        .subscribe(i -> {
                            // The popup closes first, whichever item was chosen.
                            popup.hide();

                            Label selected;
                            // With no selection the item is null and matches no label, so only the
                            // popup closes.
                            if ((selected = view.getSelectionModel().getSelectedItem()) == this.signInLabel) {
                                this.viewModel.signInCommand();
                            } else if (selected == this.localAccountLabel) {
                                this.viewModel.localAccountOverviewCommand();
                            } else if (selected == this.proxySettingsLabel) {
                                this.viewModel.proxySelectCommand();
                            } else if (selected == this.loggingLabel) {
                                // Toggles the global logger and updates the shared label in place,
                                // so the current and every later menu show the new state.
                                Logger.setEnabled(!Logger.isEnabled());
                                this.loggingLabel.setText(Logger.isEnabled() ? Localization.getString("LAB_DisableLogging") : Localization.getString("LAB_EnableLogging"));
                            }
                        }));
    }

    final void render(Model model) {
        this.renderOptions(model);
    }

    private void renderOptions(Model model) {
        var isLocalAccountTarget = EnumSet.of(Target.LOCAL_ACCOUNT_OVERVIEW,
                Target.LOCAL_ACCOUNT_KEYFILE,
                Target.LOCAL_ACCOUNT_CREATE,
                Target.LOCAL_ACCOUNT_CREATE_BROWSE,
                Target.LOCAL_ACCOUNT_SELECT,
                Target.LOCAL_ACCOUNT_SELECT_BROWSE)
                .contains(model.getTarget());
        var isProxyTarget = EnumSet.of(Target.PROXY_SELECT)
                .contains(model.getTarget());

        var view = new JFXListView<Label>();
        view.setFocusTraversable(false);
        // On account or proxy screens the menu offers sign in and logging; elsewhere it offers
        // local account, proxy settings and logging, so logging is always present.
        if (isLocalAccountTarget || isProxyTarget) {
            view.getItems().addAll(this.signInLabel,
                    this.loggingLabel);
        } else {
            view.getItems().addAll(this.localAccountLabel,
                    this.proxySettingsLabel,
                    this.loggingLabel);
        }

        // the list always holds at least one label, so get() is safe
        var max = Stream.of(view.getItems())
                .max(this::compareLabelWidth)
                .get();
        // Width is the widest label's text plus 30; for example, a widest text of 120 gives a
        // minimum width of 150.
        view.setMinWidth(this.getLabelWidth(max) + 30);

        var popup = new JFXPopup(view);

        // Each render builds a new list and popup, and this handler is bound to that pair.
        view.setOnMouseClicked(event -> this.onSelectOption(popup, view));

        var rippler = new JFXRippler(new JFXHamburger(), JFXRippler.RipplerMask.CIRCLE);
        // Shows the popup at the top right of the hamburger, offset by -12 horizontally and 15
        // vertically.
        rippler.setOnMouseClicked(event -> popup.show(rippler, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, -12, 15));

        // Clears the previous hamburger so repeated renders leave exactly one menu button.
        this.getRightItems().clear();
        this.setRightItems(rippler);
    }

    final int compareLabelWidth(Label a, Label b) {
        return Double.compare(this.getLabelWidth(a), this.getLabelWidth(b));
    }

    private double getLabelWidth(Label label) {
        // Measures with a detached Text node in its default font, so the label's own styling and
        // padding are not counted.
        return new Text(label.getText()).getLayoutBounds().getWidth();
    }

}
