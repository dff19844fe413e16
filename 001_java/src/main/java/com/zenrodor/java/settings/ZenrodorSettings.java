/*
 * Holds the user, key-server and lock settings sections and persists them as one encrypted string
 * through ZenrodorSettingsDao. The public constructor builds default sections and queues cipher
 * setup on a single worker thread; observe() runs initialize, which loads the stored string,
 * decrypts it, copies the values into the existing sections and attaches them. saveAsync
 * serializes the sections to JSON, encrypts and Base64-encodes them and stores the result on that
 * same thread. The cipher is static and shared by all instances.
 */
package com.zenrodor.java.settings;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.CryptoService;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.key.ByteKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ZenrodorSettings implements SettingsStore {
    @JsonProperty("userSettings")
    private UserSettings userSettings;
    @JsonProperty("keyServerSettings")
    private KeyServerSettings keyServerSettings;
    @JsonProperty("protectionSettings")
    private LockSettings protectionSettings;

    /**
     * Both constants are Base64 text that initCrypto decodes and hands to CryptoService as key
     * material and cipher parameters.
     */
    private static final String KEY = "dnorkPG9lwT6tSIwmqLKM23PGIrzVT2kp7symKY2bIIema6uO4d1d3UZ992CbegPyv3dxDX/UhVuGgvcnBG5zQ==";
    private static final String ENCRYPTION_PARAMETERS = "/FZA0MECgoSnTO2fc4CNqg==";
    /**
     * Static and created lazily, so all instances share one cipher; it stays null until initCrypto
     * succeeds.
     */
    private static Cipher cipher;


    @JsonIgnore
    ZenrodorSettingsDao zenrodorSettingsDao;

    /**
     * Holds the bytes last loaded from the DAO or last produced by encryptSettings; saveAsync
     * reads it right after encrypting.
     */
    @JsonIgnore
    byte[] encryptedSettingBytes;

    @JsonIgnore
    private boolean initialized;

    /**
     * A single thread runs crypto setup and every save one at a time in submission order, so saves
     * never overlap.
     */
    @JsonIgnore
    private Executor executor;


    public ZenrodorSettings(){
        userSettings = new UserSettings();
        keyServerSettings = new KeyServerSettings();
        protectionSettings = new LockSettings();
        zenrodorSettingsDao = new ZenrodorSettingsDao();

        executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
           try{
               initCrypto();
           } catch (ConnectionException connectionException){
              Logger.forSettings().error("zenrodor-settings init-crypto", connectionException);
           }
        });
    }

    /**
     * Used when decryptSettings deserializes; it sets only the sections, leaving the DAO and
     * executor null, so the result serves only as a source to copy from.
     */
    @JsonCreator
    private ZenrodorSettings(@JsonProperty("userSettings") UserSettings userSettings,
                               @JsonProperty("keyServerSettings") KeyServerSettings keyServerSettings,
                               @JsonProperty("protectionSettings") LockSettings protectionSettings) {
        this.userSettings = userSettings;
        this.keyServerSettings = keyServerSettings;
        this.protectionSettings = protectionSettings;
    }

    //region "--- Serialization methods ---"
    static synchronized void initCrypto()throws ConnectionException{
        if (cipher == null){
            CryptoService cryptoService = new CryptoService();
            ByteKey byteKey = cryptoService.importKey(Codec.decode(KEY, Base64.DEFAULT));
            cipher = cryptoService.createCipher(byteKey, Codec.decode(ENCRYPTION_PARAMETERS, Base64.DEFAULT));
        }
    }

    /**
     * Runs once per instance; later calls return at once because initialized is set at the end.
     */
    final synchronized void initialize(){
        if (initialized){
            return;
        }

        // Without a DAO or a stored string, the default sections are kept; a decryption or parse
        // error is logged and also leaves the defaults, and the sections are attached either way.
        if (zenrodorSettingsDao != null && zenrodorSettingsDao.getSettings() != null){
            encryptedSettingBytes = Codec.decode(zenrodorSettingsDao.getSettings(), Base64.DEFAULT);
            if (encryptedSettingBytes != null) {
                try {
                    decryptSettings();
                } catch (Exception exception) {
                    Logger.forSettings().error("zenrodor-settings initialize", exception);
                }
            }
        }

        Logger.forSettings().debug("zenrodor-settings initialize", toString(), new Object[0]);
        userSettings.attach(this);
        keyServerSettings.attach(this);
        protectionSettings.attach(this);

        initialized = true;
    }

    final synchronized void encryptSettings() throws ConnectionException, JsonException, EncryptionException {
        initCrypto();
        byte[] settingsBytes = JsonMapper.JsonSerializer.toBytes(this);
        encryptedSettingBytes = cipher.encrypt(settingsBytes);
    }

    private synchronized void decryptSettings() throws ConnectionException, JsonException, EncryptionException {
        initCrypto();
        byte[] decryptedSettings = cipher.decrypt(encryptedSettingBytes);
        ZenrodorSettings settings = JsonMapper.JsonSerializer.deserialize(decryptedSettings, ZenrodorSettings.class);

        // Values are copied into the existing section objects instead of replacing them, so
        // references handed out by the getters stay valid.
        userSettings.copyFrom(settings.getUserSettings());
        keyServerSettings.copyFrom(settings.getKeyServerSettings());
        protectionSettings.copyFrom(settings.getProtectionSettings());
    }

    @Override
    public void saveAsync() {
        // Errors from crypto setup, JSON or encryption are logged, and the stored string is then
        // left unchanged.
        this.executor.execute(() -> {
            try {
                initCrypto();
                encryptSettings();
                zenrodorSettingsDao.setSettings(Codec.encodeToString(encryptedSettingBytes, Base64.NO_WRAP));
            } catch (Exception exception) {
                Logger.forSettings().error("zenrodor-settings on-zenrodor-settings-changed", exception);
            }
        });
    }
    //endregion

    //region "--- Getters ---"
    public Observable<ZenrodorSettings> observe(){
        // Initialization runs on each subscription, on the subscribing thread, then this instance
        // is emitted once before completing.
        return Observable.create(emitter -> {
            this.initialize();
            emitter.onNext(this);
            emitter.onComplete();
        });
    }

    /**
     * These getters share the instance lock with initialize and decryptSettings, so a read waits
     * for a load in progress.
     */
    public synchronized UserSettings getUserSettings(){
        return this.userSettings;
    }

    public synchronized KeyServerSettings getKeyServerSettings(){
        return this.keyServerSettings;
    }

    public synchronized LockSettings getProtectionSettings(){
        return this.protectionSettings;
    }

    /**
     * Names the settings view uses: the lock settings are the protection settings, the encryption
     * settings the user settings.
     */
    @JsonIgnore
    public LockSettings getLockSettings(){
        return getProtectionSettings();
    }

    /**
     * Kept out of serialization so each section is written once under its own name rather than
     * again under the alias.
     */
    @JsonIgnore
    public UserSettings getEncryptionSettings(){
        return getUserSettings();
    }
    //endregion

    //region "--- Reset methods ---"
    public void resetSessionSettings(){
        // Each reset method clears its scope in all three sections, then queues a save so the
        // change persists.
        this.userSettings.resetSession();
        this.keyServerSettings.resetSession();
        this.protectionSettings.resetSession(false);
        this.saveAsync();

        Logger.forSettings().info("zenrodor-settings reset-session-settings");
    }

    public void resetUserSettings(){
        this.userSettings.resetUser();
        this.keyServerSettings.resetUser();
        this.protectionSettings.resetUser(false);
        this.saveAsync();

        Logger.forSettings().info("zenrodor-settings reset-user-settings");
    }

    public void reset(){
        this.userSettings.reset();
        this.keyServerSettings.reset();
        this.protectionSettings.reset(false);
        this.saveAsync();

        Logger.forSettings().info("zenrodor-settings reset");
    }
    //endregion

    @Override
    public String toString(){
        return "{" +
                "\"userSettings\":" + userSettings.toString() + "," +
                "\"keyServerSettings\":" + keyServerSettings.toString() + "," +
                "\"protectionSettings\":" + protectionSettings.toString() +
                "}";
    }
}
