/*
 * Shows the sign-in web page in a JavaFX WebView and turns its navigation into view-model
 * commands. The constructor installs a JVM-wide URL stream handler factory (callback scheme and
 * pinned HTTPS) and clears cookies. It then wires three engine listeners: location changes either
 * decode a callback fragment or force client query parameters onto application-server pages; load
 * exceptions report an error and blank the page; progress toggles the spinner against the view. A
 * 100 ms polling task keeps the crypto bridge object on the page's window. dispose undoes the
 * factory, the polling and the listeners.
 */
package com.zenrodor.java.ui.presession;

import com.zenrodor.java.error.NotAuthenticatedException;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.network.certificate.CertificateVerifier;
import com.zenrodor.java.protection.ApiEnvironment;
import com.zenrodor.java.ui.extensions.ZenrodorSpinner;
import com.zenrodor.java.ui.app.bridge.CryptoBridge;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import netscape.javascript.JSObject;

public class WebAppPane extends StackPane implements DisposablePane {

    private static final String ABOUT_BLANK = "about:blank";

    private ViewModel viewModel;
    private CompositeDisposable paneDisposable;

    /**
     * Package-private so the stream handlers and factory can read the server host, allowed hosts
     * and thumbprints, and the callback scheme.
     */
    ApiEnvironment applicationServer;
    /**
     * Query parameters forced onto every application-server URL, built once in setupApplication.
     */
    private Map<String, String> additionalQueries;
    String callbackUrlScheme;

    private ChangeListener<String> urlChangeListener;
    private ChangeListener<Throwable> exceptionChangeListener;
    private ChangeListener<Number> progressChangeListener;

    private ZenrodorSpinner loadingSpinner;
    private WebView webView;
    private WebEngine webEngine;
    public WebAppPane(ViewModel viewModel) {
        this.viewModel = viewModel;
        // setupApplication must run before setupUrlStreamHandler because the factory reads
        // callbackUrlScheme and applicationServer whenever a URL is built.
        // URL.setURLStreamHandlerFactory throws an Error if a factory is already set, so another
        // pane relies on the previous pane's dispose clearing it.
        this.paneDisposable = new CompositeDisposable();

        // Setup communication with application
        setupApplication();

        // Setup special URL stream handler for callback url scheme
        setupUrlStreamHandler();

        // Clear previously set cookies
        clearCookies();

        // Setup web view
        this.loadingSpinner = new ZenrodorSpinner();
        this.webView = new WebView();
        this.webEngine = webView.getEngine();
        // Appends a browser token to the engine's own user agent string rather than replacing it.
        this.webEngine.setUserAgent(this.webEngine.getUserAgent() + " Chrome/58.0.3029.82");
        this.webEngine.setJavaScriptEnabled(true);

        // Setup url change listener
        // This will trigger each time a page is loaded or the history changed
        this.urlChangeListener = (observableValue, oldValue, newValue) -> {
            // Callback locations carry the auth result in their fragment, so they are redacted
            // before logging; the scheme test ignores case.
            Logger.getLogger().info(String.format("web-app-pane url-change-listener | %s", newValue.toLowerCase().startsWith(callbackUrlScheme.toLowerCase()) ? Logger.redact(newValue) : newValue));

            try {
                // Any navigation while offline counts as an auth failure and is handled by the
                // catch below.
                if (!AppInfo.isOnline()) {
                    throw new NotAuthenticatedException();
                }

                if (newValue.toLowerCase().startsWith(callbackUrlScheme.toLowerCase()) && newValue.contains("#")) {
                    // Do not apply any further navigation when on callback url
                    // Decode the url fragment and pass it to webViewCallbackCommand
                    byte[] data;
                    data = Codec.decode(newValue.substring(newValue.lastIndexOf("#") + 1), 11);
                    viewModel.webViewCallbackCommand(new String(data, Charset.forName("UTF-8")));
                    // Returning here keeps the callback location out of the parameter injection
                    // below.
                    return;
                }

                // Locations not starting with http, such as about:blank, pass through untouched.
                if (newValue.toLowerCase().startsWith("http") || newValue.toLowerCase().startsWith("https")) {
                    // Only modify http or https urls
                    // Check if url was modified, reload if necessary
                    String modifiedUrl;
                    if ((modifiedUrl = injectedUrl(newValue)) != null) {
                        // load is asynchronous; the new location re-enters this listener, and
                        // injectedUrl must then return null to stop reloading.
                        this.webEngine.load(modifiedUrl);
                    }
                }
            } catch (Exception e) {
                // Any failure, including one from decoding or from the view model, is reported and
                // the failed page is replaced by about:blank.
                viewModel.webAuthErrorCommand(e);
                this.webEngine.load(ABOUT_BLANK);
            }
        };

        // Setup exception change listener
        this.exceptionChangeListener = (observableValue, oldValue, newValue) -> {
            // The listener also fires when the value changes to null, and nothing is reported
            // then.
            if (newValue == null) {
                return;
            }

            // Only the message and stack trace are carried over; the original exception type and
            // cause chain are dropped.
            Exception exception = new Exception(newValue.getMessage());
            exception.setStackTrace(newValue.getStackTrace());

            Logger.getLogger().error("web-app-pane exception-change-listener", exception);
            viewModel.webAuthErrorCommand(exception);
            this.webEngine.load(ABOUT_BLANK);
        };

        // Setup progress change listener
        this.progressChangeListener = (observableValue, oldValue, newValue) -> {
            // Progress runs from 0.0 to 1.0 and is truncated to a whole percent, so 0.995 gives 99
            // and keeps the spinner. Only a full 1.0 shows the page. An undetermined progress of
            // -1 gives -100, which also shows the spinner.
            int percentage = (int) (newValue.doubleValue() * 100);

            Logger.getLogger().info(String.format("web-app-pane progress-change-listener | %s", percentage));

            if (percentage < 100) {
                loadingSpinner.setVisible(true);
                webView.setVisible(false);
            } else {
                loadingSpinner.setVisible(false);
                webView.setVisible(true);
            }
        };

        // Register listener
        this.webEngine.locationProperty().addListener(this.urlChangeListener);
        this.webEngine.getLoadWorker().exceptionProperty().addListener(this.exceptionChangeListener);
        this.webEngine.getLoadWorker().progressProperty().addListener(this.progressChangeListener);

        // Add the __secCrypto object to the global namespace if it is missing
        Disposable disposable = Observable
                .interval(100, TimeUnit.MILLISECONDS)
                .subscribeOn(AppInfo.getIoScheduler())
                .observeOn(AppInfo.getMainScheduler())
                .subscribe(time -> {
                    JSObject window;
                    // On each tick, observed on AppInfo's main scheduler, the page's window is
                    // checked for the bridge member. A new wrapper is attached when the member is
                    // null or the string undefined, so each freshly loaded page gets it again.
                    if ((window = (JSObject) this.webEngine.executeScript("window")) != null) {
                        Object object = window.getMember(CryptoBridge.SEC_CRYPTO_JS_MEMBER);
                        if (object == null || object.equals("undefined")) {
                            window.setMember(CryptoBridge.SEC_CRYPTO_JS_MEMBER, new PortableSecCryptoLibJsWrapper(this.webEngine));
                        }
                    }
                });
        // Held in paneDisposable so dispose stops the polling.
        this.paneDisposable.add(disposable);

        // Log web alerts
        this.webEngine.setOnAlert(event -> Logger.getLogger().error(String.format("web-app-pane alert | %s", event.getData())));

        // Load authentication page
        this.webEngine.load(HostMapping.map(ApiEnvironment.forCurrentBuild().getAppUrl()));

        // Hide web view until page is fully loaded
        this.loadingSpinner.setVisible(true);
        // Starts in the loading state before the first progress event; the progress listener flips
        // the two views at 100%.
        this.webView.setVisible(false);

        // Setup layout
        StackPane group = new StackPane(this.loadingSpinner, this.webView);
        group.setStyle("-fx-background-color: WHITE");
        // The page area is capped at 420 by 690 and centred over the full-size background pane.
        group.setMaxWidth(420);
        group.setMaxHeight(690);

        StackPane backgroundPane = new StackPane();
        backgroundPane.getStyleClass().add("background");

        this.getChildren().addAll(backgroundPane, group);
        setAlignment(group, Pos.CENTER);
    }

    @Override
    public void dispose() {
        // Clears the JVM-wide factory first, then stops polling, then detaches exactly the three
        // listeners added in the constructor.
        resetUrlStreamHandler();

        this.paneDisposable.dispose();

        // Remove all listener
        this.webEngine.locationProperty().removeListener(this.urlChangeListener);
        this.webEngine.getLoadWorker().exceptionProperty().removeListener(this.exceptionChangeListener);
        this.webEngine.getLoadWorker().progressProperty().removeListener(this.progressChangeListener);
    }

    private void setupApplication() {
        this.applicationServer = ApiEnvironment.forCurrentBuild();
        // Example: client id abc gives the scheme zenrodor-abc.
        this.callbackUrlScheme = "zenrodor-" + this.applicationServer.getClientId();
        // Because this is a HashMap, the order in which the parameters are applied is unspecified.
        this.additionalQueries = new HashMap<String, String>() {{
            put("client_id", applicationServer.getClientId());
            put("client_secret", applicationServer.getClientSecret());
            put("bc_hwid", AppInfo.getHardwareId());
            put("bc_device", AppInfo.getDeviceName());
        }};
    }

    private void setupUrlStreamHandler() {
        // Applies to the whole JVM: each new URL asks this factory first, and a null result leaves
        // the JDK's default handler for that protocol.
        URL.setURLStreamHandlerFactory(new WebAppURLStreamHandlerFactory(this));
    }

    private void resetUrlStreamHandler() {
        try {
            // Nulls URL's static factory field by reflection so a later pane can install its own;
            // a failure is only logged.
            Field factoryField = URL.class.getDeclaredField("factory");
            factoryField.setAccessible(true);
            factoryField.set(null, null);
        } catch (Exception e) {
            // only cleanup
            Logger.getLogger().error("web-app-pane reset-url-stream-handler", e);
        }
    }

    private String injectedUrl(String originalUrl) throws IOException {
        // The URL is parsed twice so httpUrl keeps the original while newHttpUrl is mutated, and
        // comparing their strings shows whether any parameter changed.
        HttpUrl2 httpUrl = HttpUrl2.parse(originalUrl);
        HttpUrl2 newHttpUrl = HttpUrl2.parse(originalUrl);
        if (httpUrl != null && newHttpUrl != null) {
            // Pages on other hosts return null and stay as loaded.
            if (httpUrl.getHost().equals(applicationServer.getHost())) {
                // Set client_id, client_secret, bc_hwid and bc_device parameters (once: a set URL is not reloaded)
                for (Map.Entry<String, String> entry : additionalQueries.entrySet()) {
                    newHttpUrl.setQueryParameter(entry.getKey(), entry.getValue());
                }

                // Only reload page if URL was modified
                String httpUrlString = httpUrl.toUrlString();
                String newHttpUrlString = newHttpUrl.toUrlString();
                if (!httpUrlString.equals(newHttpUrlString)) {
                    return newHttpUrlString;
                }
            }
        } else {
            // An unparseable URL becomes an IOException, which the location listener turns into an
            // auth error and a blank page.
            throw new IOException("invalid url");
        }

        return null;
    }

    final SSLSocketFactory getSecureSSLSocketFactory(final CertificateVerifier verifier) throws IOException {
        // Trust decisions for both client and server chains rest only on
        // verifier.verifyThumbprints; no accepted issuers are advertised.
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                verifier.verifyThumbprints(x509Certificates);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                verifier.verifyThumbprints(x509Certificates);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make SSLContext use its defaults, so only
            // trust is customised.
            ssl.init(null, new TrustManager[]{trustManager}, null);

            return ssl.getSocketFactory();
        } catch (Exception e) {
            // Any setup failure is rethrown as an IOException, which
            // SecureUrlStreamHandler.openConnection passes on to its caller.
            throw new IOException(e);
        }
    }

    private void clearCookies() {
        // A java.net CookieManager has its store emptied in place, a WebKit CookieManager is
        // replaced as the default by a new instance, and any other handler, or none, is left
        // alone.
        CookieHandler cookieHandler = CookieHandler.getDefault();

        if (cookieHandler instanceof CookieManager) {
            ((CookieManager) cookieHandler).getCookieStore().removeAll();
        } else if (cookieHandler instanceof com.sun.webkit.network.CookieManager) {
            CookieHandler.setDefault(new com.sun.webkit.network.CookieManager());
        }
    }
}
