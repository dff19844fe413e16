/*
 * A JavaFX ChangeListener for a Boolean observable that forwards each change, with its old and new
 * values cast to Boolean, to ProxyPane._lambda$setupViews$4 for the captured pane.
 */
package com.zenrodor.java.ui.presession;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class HttpRequirePasswordListener implements ChangeListener {
	private final ProxyPane pane;

	private HttpRequirePasswordListener(ProxyPane pane) {
		this.pane = pane;
	}

	@Override
	public final void changed(ObservableValue value, Object oldValue, Object newValue) {
		ProxyPane._lambda$setupViews$4(this.pane, value, (Boolean) oldValue, (Boolean) newValue);
	}

	public static ChangeListener lambdaFactory(ProxyPane pane) {
		return new HttpRequirePasswordListener(pane);
	}
}
