/*
 * Wires the analytics pipeline. The constructor fetches settings from the server, creates the
 * shared UserData and the EntryPoint whose loop runs on a single-thread executor, and publishes
 * both statically through AnalyticsActivity. reload decides from the settings whether the entry
 * point runs. When it does, applyUser builds a fresh sender on a new scheduler, bound to the local
 * database and the upload server. reload, pause, stop and shutdownAndWait all take lock, so they
 * never interleave. listenForSettings makes every settings change trigger a reload.
 */
package com.zenrodor.java.analytics;

import com.zenrodor.java.analytics.api.PipelineBuilder;
import com.zenrodor.java.analytics.api.Validatable;
import com.zenrodor.java.analytics.api.Session;
import com.zenrodor.java.analytics.builder.PipelineBuilderImpl;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.network.RequestExecutor;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.UrlBuilder;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AbstractAnalyticsService {
    private final String apiKey;
    private final Session userData;
    private final String url;
    private final String accessToken;
    private final String databasePath;
    private final RequestExecutor networkService;
    private final ExecutorService executor;
    private final EntryPoint entryPoint;
    private final AnalyticsSettings settings;
    /**
     * Guards entry-point and executor changes made by reload, pause, stop and shutdownAndWait.
     */
    private final Object lock;

    /**
     * Account last stored by trySetUser; reload hands it to applyUser, where null clears the user
     * fields.
     */
    private Account user;
    /**
     * Replaced on every applyUser call; the previous scheduler is shut down before a new one is
     * created.
     */
    private ScheduledExecutorService scheduler;

    protected AbstractAnalyticsService(AnalyticsSettings settings, String url, String accessToken, String apiKey) {
        assert settings != null;

        userData = new Session();
        // Publishing this same instance means later setter calls on this service change what newly
        // created activities copy.
        AnalyticsActivity.setStaticUserData(userData);

        this.url = url;
        this.accessToken = accessToken;
        this.apiKey = apiKey;

        databasePath = AppInfo.getInternalsDirectory() + File.separator + "analytics.db";

        networkService = NetworkManager.getInstance().getRequestExecutor();
        lock = new Object();

        this.settings = settings;
        executor = Executors.newSingleThreadExecutor();
        // loadSettings makes a blocking server request here; on failure it returns null, and
        // update then resets bulk size, max item count and the server flag to their defaults.
        this.settings.update(loadSettings());

        user = null;

        // If create throws EncryptionException, the field stays null and null is published to
        // AnalyticsActivity, which then drops every tracked activity.
        EntryPoint entryPointTemp = null;

        try {
            // The gate reads userEnabled on each enqueue, so switching it off stops queuing at
            // once. Passing no factory leaves the entry point paused with no sender until
            // applyUser supplies one.
            entryPointTemp = EntryPoint.create(null, new Validatable() {
                @Override
                public boolean isValid() {
                    return settings.isUserEnabled();
                }
            }, executor);
        } catch (CryptoException e1) {
            Logger.getAnalytics().errorWithException("abstract-analytics-service create-entry-point", e1);
        }

        entryPoint = entryPointTemp;
        AnalyticsActivity.setEntryPoint(entryPoint);
    }

    /**
     * Returns true only when both the user flag and the server flag are set and a new sender was
     * built. In every other case the entry point is paused and false is returned; exceptions while
     * building the sender are logged, not thrown.
     */
    protected boolean reload() {
        synchronized (lock) {
            if (this.entryPoint == null) {
                return false;
            }
            if (!this.settings.isUserEnabled() || !this.settings.isAnalyticsServerEnabled()) {
                this.entryPoint.pause();
                return false;
            }

            try {
                this.applyUser(this.user);
                this.entryPoint.resume();
                return true;
            } catch (Exception e) {
                this.entryPoint.pause();
                Logger.getAnalytics().errorWithException("abstract-analytics-service reload", e);
                return false;
            }
        }
    }

    /**
     * Calls reload directly on the calling thread, which for listenForSettings is whichever thread
     * changed the settings.
     */
    protected void reloadAsync() {
        this.reload();
    }

    protected void listenForSettings() {
        this.settings.addListener(new Runnable() {
            @Override
            public void run() {
                AbstractAnalyticsService.this.reloadAsync();
            }
        });
    }

    public void start() {
        this.reload();
    }

    public void pause() {
        synchronized (lock) {
            if (this.entryPoint != null) {
                this.entryPoint.pause();
            }
        }
    }

    /**
     * Interrupts the executor, then waits up to ms for the entry point's loop to finish draining
     * its queue. A TimeoutException propagates if the drain takes longer. Returns whether the
     * executor has fully terminated.
     */
    public boolean shutdownAndWait(int ms) throws InterruptedException, TimeoutException, ExecutionException {
        synchronized (lock) {
            this.executor.shutdownNow();
            if (this.scheduler != null) {
                this.scheduler.shutdownNow();
            }
            this.entryPoint.future.get(ms, TimeUnit.MILLISECONDS);
            return this.executor.isTerminated();
        }
    }

    /**
     * Once the executor is shut down, setSender, pause, resume and enqueue on the entry point all
     * return early.
     */
    public void stop() {
        synchronized (lock) {
            this.executor.shutdownNow();
            if (this.scheduler != null) {
                this.scheduler.shutdownNow();
            }
        }
    }

    /**
     * Builds the sender chain: a local database capped at maxItemCount, uploads in bulks of
     * bulkSize, and the server endpoint with its token and key. A null user clears the account
     * fields in the shared UserData, so new activities carry no identity.
     */
    public void applyUser(Account user) throws CryptoException {
        if (this.scheduler != null) {
            this.scheduler.shutdownNow();
        }

        this.scheduler = Executors.newSingleThreadScheduledExecutor();

        if(user == null){
            clearUser();
        }

        PipelineBuilder sender = new PipelineBuilderImpl(this.scheduler);
        sender.deduplicate();

        if(user != null){
            sender.encrypt(user);
        }

        sender.persist(this.databasePath, this.settings.getMaxItemCount()).batch(this.settings.getBulkSize(), this.settings.getMaxItemCount()).throttle().setOperator(this.networkService, this.url, this.accessToken, this.apiKey);

        this.entryPoint.setSender(sender);

    }

    /**
     * Leaves appVersion, clientId and platform unchanged.
     */
    private void clearUser(){
        this.userData.accountType = null;
        this.userData.deviceId = null;
        this.userData.userId = null;
    }

    /**
     * A null account shuts the executor down through stop, and nothing shown here restarts it.
     * Otherwise the account is stored and reload's result is returned.
     */
    protected boolean trySetUser(Account user) {
        if (user == null) {
            this.stop();
            Logger.getAnalytics().error("abstract-analytics-service try-set-user | user has no analytics key");
            return false;
        }

        this.user = user;
        return this.reload();
    }

    /**
     * Requests url + "/settings" with a bearer token. Any error, including a JSON parse failure,
     * is logged and yields null, which update treats as defaults.
     */
    private AnalyticsSettings loadSettings() {
        try {
            Request request = new Request(HttpMethod.GET, UrlBuilder.parse(this.url).addPathSegment("settings"));
            request.addHeader("Authorization", "Bearer " + this.accessToken);
            HttpExchange response = this.networkService.execute(request, new CancellationToken());
            return JsonMapper.INSTANCE.read(((StringContent) response.getContent()).getContentString(), AnalyticsSettings.class);
        } catch (Exception e) {
            Logger.getAnalytics().errorWithException("abstract-analytics-service load-settings-from-server", e);
            return null;
        }
    }

    protected abstract void onSettingsReady();

    /**
     * These accessors read and write the shared UserData, so a change shows up in every activity
     * created afterwards.
     */
    protected String getAppVersion() {
        return this.userData.appVersion;
    }

    protected void setAppVersion(String value) {
        this.userData.appVersion = value;
    }

    protected String getClientId() {
        return this.userData.clientId;
    }

    protected void setClientId(String value) {
        this.userData.clientId = value;
    }

    protected String getPlatform() {
        return this.userData.platform;
    }

    protected void setPlatform(String value) {
        this.userData.platform = value;
    }

    protected String getDeviceId() {
        return this.userData.deviceId;
    }

    protected void setDeviceId(String value) {
        this.userData.deviceId = value;
    }

    protected String getUserId() {
        return this.userData.userId;
    }

    protected void setUserId(String value) {
        this.userData.userId = value;
    }

    protected String getAccountType() {
        return this.userData.accountType;
    }

    protected void setAccountType(String value) {
        this.userData.accountType = value;
    }
}
