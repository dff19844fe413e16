/*
 * Runs the inherited crypto bridge operations on a background pool and reports their outcomes to a
 * JavaFX WebEngine page. Each overridden operation hands the superclass implementation to a shared
 * thread pool and returns at once. The two executeCallback overrides build a call to a window
 * function named by the caller and run it on the UI thread. Errors are passed as (message, null)
 * and successes as (null, array of strings).
 */
package com.zenrodor.java.ui.presession;

import com.annimon.stream.Stream;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.ui.app.bridge.CryptoBridge;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javafx.scene.web.WebEngine;

/**
 * SecCryptoLibJsWrapper using Executor Service to put the work onto another Thread
 *
 */
public class PortableSecCryptoLibJsWrapper extends CryptoBridge {
    /**
     * Static, so every instance shares these five max-priority threads; extra tasks wait in the
     * pool's queue.
     */
    private static final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5, runnable -> {
        Thread thread = new Thread(runnable);
        thread.setPriority(Thread.MAX_PRIORITY);
        return thread;
    });

    private WebEngine engine;

    public PortableSecCryptoLibJsWrapper(final WebEngine webEngine) {
        engine = webEngine;
    }

    @Override
    public void encryptAes(final String key, final String content, final String authData, final String callback) {
        // Returns before the work finishes; the outcome reaches the page only through the callback
        // function named by callback.
        executor.execute(() -> super.encryptAes(key, content, authData, callback));
    }

    @Override
    public void decryptAes(final String key, final String content, final String authData, final String callback) {
        executor.execute(() -> super.decryptAes(key, content, authData, callback));
    }

    @Override
    public void generateRandomBytes(final String length, final String callback) {
        executor.execute(() -> super.generateRandomBytes(length, callback));
    }

    @Override
    public void createHmac(final String key, final String content, final String algorithmParameters, final String callback) {
        executor.execute(() -> super.createHmac(key, content, algorithmParameters, callback));
    }

    @Override
    public void digest(final String name, final String data, final String callback) {
        executor.execute(() -> super.digest(name, data, callback));
    }

    @Override
    public void derivePbkdf2Bytes(final String password, final String salt, final String algorithmParameters, final String length, final String callback) {
        executor.execute(() -> super.derivePbkdf2Bytes(password, salt, algorithmParameters, length, callback));
    }

    @Override
    public void generateRandomRsaKeyPair(String algorithmParameters, final String callback) {
        executor.execute(() -> super.generateRandomRsaKeyPair(algorithmParameters, callback));
    }

    @Override
    public void encryptRsa(final String publicKey, final String key, final String callback) {
        executor.execute(() -> super.encryptRsa(publicKey, key, callback));
    }

    @Override
    public void decryptRsa(final String privateKey, final String key, final String callback) {
        executor.execute(() -> super.decryptRsa(privateKey, key, callback));
    }

    @Override
    protected void executeCallback(final String name, final Exception e) {
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled again; for example, it's becomes it\'s inside the single-quoted literal. The
        // exception's toString is used when it has no message.
        String js = "window." + name + "('" + (e.getMessage() != null ? e.getMessage() : e.toString()).replace("\\", "\\\\").replace("'", "\\'").replaceAll("\\n", "\\\\n") + "', null);";
        // WebEngine.executeScript must run on the JavaFX application thread, not on a pool thread.
        AppInfo.runOnUiThread(() -> this.engine.executeScript(js));
    }

    @Override
    protected void executeCallback(final String name, final String... result) {
        // Each result string is escaped and quoted into a JavaScript array literal, so "a" and
        // "b'c" become ['a','b\'c'], and no results give [].
        final String translatedResult = "[" + String.join(",", Stream.of(result).map(x -> "'" + x.replace("\\", "\\\\").replace("'", "\\'").replaceAll("\\n", "\\\\n") + "'").toList()) + "]";
        String js = "window." + name + "(null, " + translatedResult + ");";
        AppInfo.runOnUiThread(() -> this.engine.executeScript(js));
    }
}
