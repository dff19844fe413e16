/*
 * Adapts a WebEngine and a ZenrodorApp into a JavaFX ChangeListener for a load state, so that
 * each state change is forwarded to DialogFactory.access$6100. The call carries the engine, the
 * app, the observable, and the old and new states. The two references are final and set once
 * through create.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.ZenrodorApp;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

/**
 * Listener for the load state of a {@link WebEngine}.
 */
final class WebEngineStateListener implements ChangeListener {

	private final WebEngine engine;
	private final ZenrodorApp app;

	/**
	 * {@link WebEngineStateListener}
	 *
	 * @param engine {@link WebEngine}
	 * @param app    {@link ZenrodorApp}
	 */
	private WebEngineStateListener(WebEngine engine, ZenrodorApp app) {
		this.engine = engine;
		this.app = app;
	}

	/**
	 * Changed
	 *
	 * @see ChangeListener#changed
	 */
	@Override
	public final void changed(ObservableValue observableValue, Object v1, Object v2) {
		// Both values are cast to Worker.State, so the listener must be added only to an
		// observable of that type; v1 is the old state and v2 the new one, passed in that order.
		DialogFactory.access$6100(this.engine, this.app, observableValue, (Worker.State) v1, (Worker.State) v2);
	}

	/**
	 * create
	 *
	 * @param engine {@link WebEngine}
	 * @param app    {@link ZenrodorApp}
	 *
	 * @return {@link ChangeListener}
	 */
	public static ChangeListener create(WebEngine engine, ZenrodorApp app) {
		// The constructor is private, so this factory, returning a raw ChangeListener, is the only
		// way to get an instance.
		return new WebEngineStateListener(engine, app);
	}
}
