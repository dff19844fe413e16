/*
 * Keeps user and key-server settings in memory and stores them as encrypted JSON through a
 * SettingsDao. load decrypts and parses the stored Base64 string, copies the values into the live
 * objects and then registers this object as listener on both. Each later change hands a job to the
 * Dispatcher. That job serializes the whole object, encrypts it with the shared static cipher and
 * writes it back Base64-encoded. Without both a DAO and a dispatcher, nothing is read from or
 * written to storage.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.settings.ServerSettings;
import com.zenrodor.java.settings.ServerSettingsChangedListener;
import com.zenrodor.java.settings.ServerSettingsImpl;
import com.zenrodor.java.settings.UserSettings;
import com.zenrodor.java.settings.UserSettingsChangedListener;
import com.zenrodor.java.settings.UserSettingsImpl;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.CipherBuilder;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ZenrodorSettings
  implements ServerSettingsChangedListener, UserSettingsChangedListener
{
  private static final String encodedIv = "/FZA0MECgoSnTO2fc4CNqg==";
  private static final String KEY = "dnorkPG9lwT6tSIwmqLKM23PGIrzVT2kp7symKY2bIIema6uO4d1d3UZ992CbegPyv3dxDX/UhVuGgvcnBG5zQ==";
  /**
   * Created once by initCrypto and shared by every instance, so each encrypt or decrypt must call
   * initCrypto first.
   */
  private static Cipher cipher;
  @JsonProperty("userSettings")
  private UserSettings userSettings;
  @JsonProperty("keyServerSettings")
  private ServerSettings keyServerSettings;
  @JsonIgnore
  byte[] encryptedSettingBytes;
  @JsonIgnore
  private Dispatcher settingsDispatcher;
  @JsonIgnore
  SettingsDao zenrodorSettingsDao;
  
  /**
   * Both settings start as fresh defaults. If either collaborator is null, neither is stored, so
   * load skips reading and notifyChanged does nothing.
   */
  protected ZenrodorSettings(SettingsDao zenrodorSettingsDao, Dispatcher settingsDispatcher)
  {
    this.userSettings = new UserSettingsImpl();
    this.keyServerSettings = new ServerSettingsImpl();
    if ((zenrodorSettingsDao == null) || (settingsDispatcher == null)) {
      return;
    }
    this.zenrodorSettingsDao = zenrodorSettingsDao;
    this.settingsDispatcher = settingsDispatcher;
  }
  
  /**
   * Used by Jackson when parsing decrypted bytes. The result has no DAO or dispatcher and only
   * serves as a source of values.
   */
  @JsonCreator
  private ZenrodorSettings(@JsonProperty("userSettings") UserSettings userSettings, @JsonProperty("keyServerSettings") ServerSettings keyServerSettings)
  {
    this.userSettings = userSettings;
    this.keyServerSettings = keyServerSettings;
  }
  
  // The stored settings are encrypted with a fixed key and IV shipped with the app
  protected static synchronized void initCrypto()
    throws CryptoException
  {
    // Checked under the class lock, so concurrent first calls build the cipher just once.
    if (cipher == null)
    {
      CipherBuilder cipherBuilder = new CipherBuilder();
      SymmetricKey key = cipherBuilder.createKey(Base64.decode(KEY, Base64.DEFAULT));
      cipher = cipherBuilder.createCipher(key, Base64.decode(encodedIv, Base64.DEFAULT));
    }
  }
  
  protected synchronized void load()
  {
    // getSettingsData is read twice, so the DAO must return the same value both times. A missing
    // DAO or null data keeps the defaults.
    if ((this.zenrodorSettingsDao != null) && (this.zenrodorSettingsDao.getSettingsData() != null))
    {
      this.encryptedSettingBytes = Base64.decode(this.zenrodorSettingsDao.getSettingsData(), Base64.DEFAULT);
      // A decrypt or parse failure is only logged; it happens before any value is copied, so the
      // defaults stay in place.
      if (this.encryptedSettingBytes != null) {
        try
        {
          decryptSettings();
        }
        catch (Exception exception)
        {
          Logger.getCore().errorWithThrowable("zenrodor-settings load", exception);
        }
      }
    }
    Logger.getCore().infoWithData("zenrodor-settings load", toString(), new Object[0]);
    // Listeners are attached after loading, so copying stored values does not trigger a save.
    // userSettings may by now be the parsed object, and that object is the one that gets the
    // listener.
    this.userSettings.setChangedListener(this);
    this.keyServerSettings.setChangedListener(this);
  }
  
  final synchronized void encryptSettings()
    throws CryptoException, ParserException
  {
    initCrypto();
    byte[] settingBytes = Parsers.json.toJsonBytes(this);
    this.encryptedSettingBytes = cipher.encrypt(settingBytes);
  }
  
  private synchronized void decryptSettings()
    throws CryptoException, ParserException
  {
    initCrypto();
    byte[] settingBytes = cipher.decrypt(this.encryptedSettingBytes);
    ZenrodorSettings storedSettings = Parsers.json.fromJson(settingBytes, ZenrodorSettings.class);
    // User settings are adopted whole, but key-server settings are copied field by field into the
    // existing object. Only these five values come from storage; any other server setting keeps
    // its default.
    this.userSettings = storedSettings.getUserSettings();
    this.keyServerSettings.setLocalKeyFilePath(storedSettings.getKeyServerSettings().getLocalKeyFilePath());
    this.keyServerSettings.setAccessToken(storedSettings.getKeyServerSettings().getAccessToken());
    this.keyServerSettings.setRefreshToken(storedSettings.getKeyServerSettings().getRefreshToken());
    this.keyServerSettings.setClientState(storedSettings.getKeyServerSettings().getClientState());
    this.keyServerSettings.setEtagCacheEntries(storedSettings.getKeyServerSettings().getEtagCacheEntries());
  }
  
  private void notifyChanged()
  {
    if ((this.settingsDispatcher == null) || (this.zenrodorSettingsDao == null)) {
      return;
    }
    // encryptSettings and load are synchronized on this object, so encryption cannot run in the
    // middle of a load.
    this.settingsDispatcher.dispatch(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // A failure in the cipher setup, serialization, encryption or the write is logged and
          // dropped. The stored data keeps its previous value until a later change saves again.
          ZenrodorSettings.initCrypto();
          ZenrodorSettings.this.encryptSettings();
          // flag 2: encode without line wraps
          ZenrodorSettings.this.zenrodorSettingsDao.setSettingsData(Base64.encodeToString(ZenrodorSettings.this.encryptedSettingBytes, Base64.NO_WRAP));
          return;
        }
        catch (Exception exception)
        {
          Logger.getCore().errorWithThrowable("zenrodor-settings on-zenrodor-settings-changed", exception);
          return;
        }
      }
    });
  }
  
  @Override
  public void onServerSettingsChanged()
  {
    Logger.getCore().infoWithData("zenrodor-settings key-server-settings-changed", this.keyServerSettings.toString(), new Object[0]);
    notifyChanged();
  }
  
  @Override
  public void onUserSettingsChanged()
  {
    Logger.getCore().infoWithData("zenrodor-settings user-settings-changed", this.userSettings.toString(), new Object[0]);
    notifyChanged();
  }
  
  public UserSettings getUserSettings()
  {
    return this.userSettings;
  }
  
  public ServerSettings getKeyServerSettings()
  {
    return this.keyServerSettings;
  }
  
  /**
   * Clears only the credentials. The email, refresh token, key file path and ETag cache are kept.
   */
  public void resetLoginSettings()
  {
    this.userSettings.setPassphraseKeyString(null);
    this.keyServerSettings.setAccessToken(null);
    this.keyServerSettings.setClientState(null);
    Logger.getCore().info("zenrodor-settings reset-login-settings");
  }
  
  /**
   * Clears all account-bound data, including the refresh token and ETag cache, but leaves
   * preferences such as filename encryption.
   */
  public void resetUserSettings()
  {
    this.userSettings.setUserEmail(null);
    this.userSettings.setPassphraseKeyString(null);
    this.keyServerSettings.clearEtagCacheEntries();
    this.keyServerSettings.setLocalKeyFilePath(null);
    this.keyServerSettings.setAccessToken(null);
    this.keyServerSettings.setRefreshToken(null);
    this.keyServerSettings.setClientState(null);
    Logger.getCore().info("zenrodor-settings reset-user-settings");
  }
  
  /**
   * resetUserSettings already clears the email and key file path; this additionally turns filename
   * encryption back on.
   */
  public void reset()
  {
    resetUserSettings();
    this.userSettings.setUserEmail(null);
    this.userSettings.setFilenameEncryptionEnabled(true);
    this.keyServerSettings.setLocalKeyFilePath(null);
    Logger.getCore().info("zenrodor-settings reset");
  }
  
  @Override
  public String toString()
  {
    // Built by concatenation, so the result is valid JSON only if both settings objects' toString
    // methods return JSON.
    return "{\"userSettings\":" + this.userSettings.toString() + ",\"keyServerSettings\":" + this.keyServerSettings.toString() + "}";
  }
}
