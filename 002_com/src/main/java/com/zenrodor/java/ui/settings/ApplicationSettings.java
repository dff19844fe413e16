/*
 * Holds the program's user preferences and writes them back through an ApplicationSettingsStore.
 * The public constructor asks the store for saved settings and copies their values over the field
 * defaults. Jackson can also build instances from the @JsonProperty keys through the @JsonCreator
 * constructor, while the store reference stays out of the JSON. Setters assign their field and
 * then call update(this) on the store, so a change persists the whole object at once. The alias
 * methods for other screens delegate to these accessors, and reset restores defaults and calls
 * clear on the store instead of update.
 */
package com.zenrodor.java.ui.settings;

import com.zenrodor.java.analytics.AnalyticsSettings;
import com.zenrodor.java.core.UserInfo;
import com.zenrodor.java.keyserver.membership.SubscriptionType;
import com.zenrodor.java.network.ProxyConfig;
import com.zenrodor.java.keyholder2.LicenseType;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.ui.level.Density;
import com.zenrodor.java.ui.app.storage.ApplicationSettingsStore;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class ApplicationSettings {
	@JsonProperty("appStarts")
	private int appStarts = 0;
	@JsonProperty("showRateDialog")
	private boolean showRateDialog = true;
	@JsonProperty("showReferralDialog")
	private boolean showReferralDialog = true;
	@JsonProperty("tourCompleted")
	private boolean tourCompleted = false;
	@JsonProperty("showInAppNews")
	private boolean showInAppNews = true;
	@JsonProperty("languageSettings")
	private String languageSettings = null;
	@JsonProperty("browserIconViewIsActive")
	private boolean browserIconViewIsActive = true;
	/**
	 * A null pin means no pin is set, which is exactly the condition hasPin tests.
	 */
	@JsonProperty("pin")
	private String pin;
	@JsonProperty("pinReset")
	private boolean pinReset = true;
	/**
	 * pinResetAttempts starts at 3 and pinAttempt at 1, and reset restores both values. Their
	 * setters accept any int without a range check.
	 */
	@JsonProperty("pinResetAttempts")
	private int pinResetAttempts = 3;
	@JsonProperty("pinAttempt")
	private int pinAttempt = 1;
	@JsonProperty("hideSystemFiles")
	private boolean hideSystemFiles = false;
	@JsonProperty("previewerIsActive")
	private boolean previewerIsActive = true;
	@JsonProperty("textFilesAreActive")
	private boolean textFilesAreActive = true;
	@JsonProperty("imageFilesAreActive")
	private boolean imageFilesAreActive = true;
	@JsonProperty("audioFilesAreActive")
	private boolean audioFilesAreActive = true;
	@JsonProperty("videoFilesAreActive")
	private boolean videoFilesAreActive = true;
	@JsonProperty("autoUploadEnabled")
	private boolean autoUploadEnabled = false;
	@JsonProperty("autoUploadWifiRequired")
	private boolean autoUploadWifiRequired = false;
	/**
	 * Milliseconds since the epoch, taken at construction. The stored value replaces it when saved
	 * settings exist. setAutoUploadEnabled, updateAutoUpload and reset each refresh it to the
	 * current time.
	 */
	@JsonProperty("autoUploadStartTime")
	private long autoUploadStartTime = new Date().getTime();
	@JsonProperty("autoUploadMobileLocationId")
	private String autoUploadMobileLocationId;
	@JsonProperty("autoUploadTargetId")
	private String autoUploadTargetId;
	@JsonProperty("autoUploadTargetName")
	private String autoUploadTargetName;
	@JsonProperty("autoUploadEncrypt")
	private boolean autoUploadEncrypt = true;
	@JsonProperty("proxySettings")
	private ProxyConfig proxySettings;
	@JsonProperty("analyticsSettings")
	private AnalyticsSettings analyticsSettings;
	/**
	 * Has no default, so getDensity and its three aliases return null until a value is set or
	 * loaded. reset sets it back to null.
	 */
	@JsonProperty("density")
	private Density density;
	@JsonProperty("pdfFilesAreActive")
	private boolean pdfFilesAreActive = true;
	/**
	 * Excluded from JSON. It receives every setter's update call and reset's clear call, and the
	 * Jackson-built instances leave it null.
	 */
	@JsonIgnore
	private ApplicationSettingsStore applicationSettingsDao;

	/**
	 * Copies saved values from the store. When getSettings returns null, the fields keep their
	 * initializers, for example pinResetAttempts 3 and autoUploadStartTime equal to the current
	 * time. Nothing is written back to the store here.
	 */
	public ApplicationSettings(ApplicationSettingsStore applicationSettingsDao) {
		this.applicationSettingsDao = applicationSettingsDao;

		var settings = applicationSettingsDao.getSettings();
		if (settings != null) {
			this.appStarts = settings.getAppStarts();
			this.showRateDialog = settings.getShowRateDialog();
			this.showReferralDialog = settings.getShowReferralDialog();
			this.tourCompleted = settings.getTourCompleted();
			this.showInAppNews = settings.getShowInAppNews();
			this.languageSettings = settings.getLanguageSettings();
			this.browserIconViewIsActive = settings.getBrowserIconViewIsActive();
			this.pin = settings.getPin();
			this.pinReset = settings.getPinReset();
			this.pinResetAttempts = settings.getPinResetAttempts();
			this.pinAttempt = settings.getPinAttempt();
			this.hideSystemFiles = settings.getHideSystemFiles();
			this.previewerIsActive = settings.getPreviewerIsActive();
			this.textFilesAreActive = settings.getTextFilesAreActive();
			this.imageFilesAreActive = settings.getImageFilesAreActive();
			this.audioFilesAreActive = settings.getAudioFilesAreActive();
			this.videoFilesAreActive = settings.getVideoFilesAreActive();
			this.autoUploadEnabled = settings.getAutoUploadEnabled();
			this.autoUploadWifiRequired = settings.getAutoUploadWifiRequired();
			// Keeps the saved start time instead of the construction-time timestamp that the field
			// initializer set.
			this.autoUploadStartTime = settings.getAutoUploadStartTime();
			this.autoUploadMobileLocationId = settings.getAutoUploadMobileLocationId();
			this.autoUploadTargetId = settings.getAutoUploadTargetId();
			this.autoUploadTargetName = settings.getAutoUploadTargetName();
			this.autoUploadEncrypt = settings.getAutoUploadEncrypt();
			this.proxySettings = settings.getProxySettings();
			this.analyticsSettings = settings.getAnalyticsSettings();
			this.density = settings.getDensity();
			this.pdfFilesAreActive = settings.getPdfFilesAreActive();
		}
	}

	private ApplicationSettings(
			@JsonProperty("appStarts") int appStarts,
			@JsonProperty("showRateDialog") boolean showRateDialog,
			@JsonProperty("showReferralDialog") boolean showReferralDialog,
			@JsonProperty("tourCompleted") boolean tourCompleted,
			@JsonProperty("showInAppNews") boolean showInAppNews,
			@JsonProperty("languageSettings") String languageSettings,
			@JsonProperty("browserIconViewIsActive") boolean browserIconViewIsActive,
			@JsonProperty("pin") String pin,
			@JsonProperty("pinReset") boolean pinReset,
			@JsonProperty("pinResetAttempts") int pinResetAttempts,
			@JsonProperty("pinAttempt") int pinAttempt,
			@JsonProperty("hideSystemFiles") boolean hideSystemFiles,
			@JsonProperty("previewerIsActive") boolean previewerIsActive,
			@JsonProperty("textFilesAreActive") boolean textFilesAreActive,
			@JsonProperty("imageFilesAreActive") boolean imageFilesAreActive,
			@JsonProperty("audioFilesAreActive") boolean audioFilesAreActive,
			@JsonProperty("videoFilesAreActive") boolean videoFilesAreActive,
			@JsonProperty("autoUploadEnabled") boolean autoUploadEnabled,
			@JsonProperty("autoUploadWifiRequired") boolean autoUploadWifiRequired,
			@JsonProperty("autoUploadStartTime") long autoUploadStartTime,
			@JsonProperty("autoUploadMobileLocationId") String autoUploadMobileLocationId,
			@JsonProperty("autoUploadTargetId") String autoUploadTargetId,
			@JsonProperty("autoUploadTargetName") String autoUploadTargetName,
			@JsonProperty("autoUploadEncrypt") boolean autoUploadEncrypt,
			@JsonProperty("proxySettings") ProxyConfig proxySettings,
			@JsonProperty("analyticsSettings") AnalyticsSettings analyticsSettings) {
		this.appStarts = appStarts;
		this.showRateDialog = showRateDialog;
		this.showReferralDialog = showReferralDialog;
		this.tourCompleted = tourCompleted;
		this.showInAppNews = showInAppNews;
		this.languageSettings = languageSettings;
		this.browserIconViewIsActive = browserIconViewIsActive;
		this.pin = pin;
		this.pinReset = pinReset;
		this.pinResetAttempts = pinResetAttempts;
		this.pinAttempt = pinAttempt;
		this.hideSystemFiles = hideSystemFiles;
		this.previewerIsActive = previewerIsActive;
		this.textFilesAreActive = textFilesAreActive;
		this.imageFilesAreActive = imageFilesAreActive;
		this.audioFilesAreActive = audioFilesAreActive;
		this.videoFilesAreActive = videoFilesAreActive;
		this.autoUploadEnabled = autoUploadEnabled;
		this.autoUploadWifiRequired = autoUploadWifiRequired;
		this.autoUploadStartTime = autoUploadStartTime;
		this.autoUploadMobileLocationId = autoUploadMobileLocationId;
		this.autoUploadTargetId = autoUploadTargetId;
		this.autoUploadTargetName = autoUploadTargetName;
		this.autoUploadEncrypt = autoUploadEncrypt;
		this.proxySettings = proxySettings;
		this.analyticsSettings = analyticsSettings;
	}

	/**
	 * This is Jackson's entry point when reading JSON. It passes the first 26 values to the
	 * constructor above and then sets density and pdfFilesAreActive. With Jackson's default
	 * settings, a key missing from the JSON arrives as the type's default (0, false or null), not
	 * as the field initializer. The store stays null, so calling a setter on such an instance
	 * throws NullPointerException from update.
	 */
	@JsonCreator
	private ApplicationSettings(
			@JsonProperty("appStarts") int appStarts,
			@JsonProperty("showRateDialog") boolean showRateDialog,
			@JsonProperty("showReferralDialog") boolean showReferralDialog,
			@JsonProperty("tourCompleted") boolean tourCompleted,
			@JsonProperty("showInAppNews") boolean showInAppNews,
			@JsonProperty("languageSettings") String languageSettings,
			@JsonProperty("browserIconViewIsActive") boolean browserIconViewIsActive,
			@JsonProperty("pin") String pin,
			@JsonProperty("pinReset") boolean pinReset,
			@JsonProperty("pinResetAttempts") int pinResetAttempts,
			@JsonProperty("pinAttempt") int pinAttempt,
			@JsonProperty("hideSystemFiles") boolean hideSystemFiles,
			@JsonProperty("previewerIsActive") boolean previewerIsActive,
			@JsonProperty("textFilesAreActive") boolean textFilesAreActive,
			@JsonProperty("imageFilesAreActive") boolean imageFilesAreActive,
			@JsonProperty("audioFilesAreActive") boolean audioFilesAreActive,
			@JsonProperty("videoFilesAreActive") boolean videoFilesAreActive,
			@JsonProperty("autoUploadEnabled") boolean autoUploadEnabled,
			@JsonProperty("autoUploadWifiRequired") boolean autoUploadWifiRequired,
			@JsonProperty("autoUploadStartTime") long autoUploadStartTime,
			@JsonProperty("autoUploadMobileLocationId") String autoUploadMobileLocationId,
			@JsonProperty("autoUploadTargetId") String autoUploadTargetId,
			@JsonProperty("autoUploadTargetName") String autoUploadTargetName,
			@JsonProperty("autoUploadEncrypt") boolean autoUploadEncrypt,
			@JsonProperty("proxySettings") ProxyConfig proxySettings,
			@JsonProperty("analyticsSettings") AnalyticsSettings analyticsSettings,
			@JsonProperty("density") Density density,
			@JsonProperty("pdfFilesAreActive") boolean pdfFilesAreActive) {
		this(appStarts, showRateDialog, showReferralDialog, tourCompleted, showInAppNews, languageSettings,
				browserIconViewIsActive, pin, pinReset, pinResetAttempts, pinAttempt, hideSystemFiles, previewerIsActive,
				textFilesAreActive, imageFilesAreActive, audioFilesAreActive, videoFilesAreActive, autoUploadEnabled,
				autoUploadWifiRequired, autoUploadStartTime, autoUploadMobileLocationId, autoUploadTargetId,
				autoUploadTargetName, autoUploadEncrypt, proxySettings, analyticsSettings);
		this.density = density;
		this.pdfFilesAreActive = pdfFilesAreActive;
	}

	public int getAppStarts() {
		return this.appStarts;
	}

	/**
	 * Persists the whole object, not just this field. The other setters follow the same
	 * assign-then-update pattern.
	 */
	public void setAppStarts(int appStarts) {
		this.appStarts = appStarts;

		this.applicationSettingsDao.update(this);
	}

	public boolean getShowRateDialog() {
		return this.showRateDialog;
	}

	public void setShowRateDialog(boolean showRateDialog) {
		this.showRateDialog = showRateDialog;

		this.applicationSettingsDao.update(this);
	}

	/**
	 * Private, so code outside this class reaches the flag through the referral checks below
	 * instead of reading it directly. The public constructor still calls it on the loaded
	 * settings.
	 */
	private boolean getShowReferralDialog() {
		return this.showReferralDialog;
	}

	public void setShowReferralDialog(boolean showReferralDialog) {
		this.showReferralDialog = showReferralDialog;

		this.applicationSettingsDao.update(this);
	}

	/**
	 * True only for a FREE subscription while the flag is on. For example, FREE with
	 * showReferralDialog false gives false. userInfo must not be null.
	 */
	public boolean isReferralEligible(UserInfo userInfo) {
		return userInfo.getAccountType() == SubscriptionType.FREE && this.showReferralDialog;
	}

	public boolean getTourCompleted() {
		return this.tourCompleted;
	}

	public void setTourCompleted(boolean tourCompleted) {
		this.tourCompleted = tourCompleted;

		this.applicationSettingsDao.update(this);
	}

	public boolean getShowInAppNews() {
		return this.showInAppNews;
	}

	public void setShowInAppNews(boolean showInAppNews) {
		this.showInAppNews = showInAppNews;

		this.applicationSettingsDao.update(this);
	}

	public String getLanguageSettings() {
		return this.languageSettings;
	}

	public void setLanguageSettings(String languageSettings) {
		this.languageSettings = languageSettings;

		this.applicationSettingsDao.update(this);
	}

	public boolean getBrowserIconViewIsActive() {
		return this.browserIconViewIsActive;
	}

	public void setBrowserIconViewIsActive(boolean browserIconViewIsActive) {
		this.browserIconViewIsActive = browserIconViewIsActive;

		this.applicationSettingsDao.update(this);
	}

	/**
	 * True for any non-null pin. setPin(null) and reset make it false.
	 */
	public boolean hasPin() {
		return this.pin != null;
	}

	public String getPin() {
		return this.pin;
	}

	public void setPin(String pin) {
		this.pin = pin;

		this.applicationSettingsDao.update(this);
	}

	public boolean getPinReset() {
		return this.pinReset;
	}

	public void setPinReset(boolean pinReset) {
		this.pinReset = pinReset;

		this.applicationSettingsDao.update(this);
	}

	public int getPinAttempt() {
		return this.pinAttempt;
	}

	public void setPinAttempt(int pinAttempt) {
		this.pinAttempt = pinAttempt;

		this.applicationSettingsDao.update(this);
	}

	public int getPinResetAttempts() {
		return this.pinResetAttempts;
	}

	public void setPinResetAttempts(int pinResetAttempts) {
		this.pinResetAttempts = pinResetAttempts;

		this.applicationSettingsDao.update(this);
	}

	public boolean getHideSystemFiles() {
		return this.hideSystemFiles;
	}

	public void setHideSystemFiles(boolean hideSystemFiles) {
		this.hideSystemFiles = hideSystemFiles;

		this.applicationSettingsDao.update(this);
	}

	public boolean getPreviewerIsActive() {
		return this.previewerIsActive;
	}

	public void setPreviewerIsActive(boolean previewerIsActive) {
		this.previewerIsActive = previewerIsActive;

		this.applicationSettingsDao.update(this);
	}

	public boolean getTextFilesAreActive() {
		return this.textFilesAreActive;
	}

	public void setTextFilesAreActive(boolean textFilesAreActive) {
		this.textFilesAreActive = textFilesAreActive;

		this.applicationSettingsDao.update(this);
	}

	public boolean getImageFilesAreActive() {
		return this.imageFilesAreActive;
	}

	public void setImageFilesAreActive(boolean imageFilesAreActive) {
		this.imageFilesAreActive = imageFilesAreActive;

		this.applicationSettingsDao.update(this);
	}

	public boolean getAudioFilesAreActive() {
		return this.audioFilesAreActive;
	}

	public void setAudioFilesAreActive(boolean audioFilesAreActive) {
		this.audioFilesAreActive = audioFilesAreActive;

		this.applicationSettingsDao.update(this);
	}

	public boolean getVideoFilesAreActive() {
		return this.videoFilesAreActive;
	}

	public void setVideoFilesAreActive(boolean videoFilesAreActive) {
		this.videoFilesAreActive = videoFilesAreActive;

		this.applicationSettingsDao.update(this);
	}

	public boolean getAutoUploadEnabled() {
		return this.autoUploadEnabled;
	}

	/**
	 * Restarts autoUploadStartTime at the current time on every call, whether enabling or
	 * disabling, before persisting.
	 */
	public void setAutoUploadEnabled(boolean autoUploadEnabled) {
		this.autoUploadEnabled = autoUploadEnabled;
		this.autoUploadStartTime = new Date().getTime();

		this.applicationSettingsDao.update(this);
	}

	public boolean getAutoUploadWifiRequired() {
		return this.autoUploadWifiRequired;
	}

	public void setAutoUploadWifiRequired(boolean autoUploadWifiRequired) {
		this.autoUploadWifiRequired = autoUploadWifiRequired;

		this.applicationSettingsDao.update(this);
	}

	public long getAutoUploadStartTime() {
		return this.autoUploadStartTime;
	}

	/**
	 * The mobile location, target id, target name and encrypt values have no individual setters.
	 * Apart from construction and reset, only updateAutoUpload changes them.
	 */
	public String getAutoUploadMobileLocationId() {
		return this.autoUploadMobileLocationId;
	}

	public String getAutoUploadTargetId() {
		return this.autoUploadTargetId;
	}

	public String getAutoUploadTargetName() {
		return this.autoUploadTargetName;
	}

	public boolean getAutoUploadEncrypt() {
		return this.autoUploadEncrypt;
	}

	/**
	 * Replaces all four upload-target values and restarts the start time, then sends them to the
	 * store in a single update call instead of one write per field.
	 */
	@JsonIgnore
	public void updateAutoUpload(String mobileLocationId, String targetId, String targetName, boolean encrypt) {
		this.autoUploadStartTime = new Date().getTime();
		this.autoUploadMobileLocationId = mobileLocationId;
		this.autoUploadTargetId = targetId;
		this.autoUploadTargetName = targetName;
		this.autoUploadEncrypt = encrypt;

		this.applicationSettingsDao.update(this);
	}

	public ProxyConfig getProxySettings() {
		return this.proxySettings;
	}

	public void setProxySettings(ProxyConfig proxySettings) {
		this.proxySettings = proxySettings;

		this.applicationSettingsDao.update(this);
	}

	public AnalyticsSettings getAnalyticsSettings() {
		return this.analyticsSettings;
	}

	public void setAnalyticsSettings(AnalyticsSettings analyticsSettings) {
		this.analyticsSettings = analyticsSettings;

		this.applicationSettingsDao.update(this);
	}

	// 001's screens read and write the same values under these names.

	public int getLaunchCount() {
		return getAppStarts();
	}

	/**
	 * Goes through setAppStarts, so the new count is persisted as well.
	 */
	public void setLaunchCount(int launchCount) {
		setAppStarts(launchCount);
	}

	/**
	 * Returns the same app-start count as getLaunchCount; there is no separate counter.
	 */
	public int getReferralDialogCount() {
		return getAppStarts();
	}

	/**
	 * Counts a start of the program when started is true.
	 */
	public void setStarted(boolean started) {
		// Each call with true adds one and persists, so appStarts 4 becomes 5. A call with false
		// changes nothing and writes nothing to the store.
		if (started) {
			setAppStarts(this.appStarts + 1);
		}
	}

	public String getLanguageTag() {
		return getLanguageSettings();
	}

	/**
	 * Persists through setLanguageSettings. getLanguageTag returns the same string, which is null
	 * by default.
	 */
	public void setLanguageTag(String languageTag) {
		setLanguageSettings(languageTag);
	}

	/**
	 * The referral dialog is offered to free accounts until it was turned off.
	 */
	public boolean shouldShowReferralDialog(User account) {
		// Same test as isReferralEligible, but it reads the account type from a User as a
		// LicenseType. Every referral check here consults the one showReferralDialog flag, so
		// setShowReferralDialog(false) makes all of them false.
		return account.getAccountType() == LicenseType.FREE && this.showReferralDialog;
	}

	/**
	 * Both this method and isReferralEnabled return exactly what shouldShowReferralDialog returns.
	 */
	public boolean isReferralShown(User account) {
		return shouldShowReferralDialog(account);
	}

	public boolean isReferralEnabled(User account) {
		return shouldShowReferralDialog(account);
	}

	// 002's screens read and write the same values under these names.

	public boolean isIconViewEnabled() {
		// Alias pair for browserIconViewIsActive. The setter persists through
		// setBrowserIconViewIsActive.
		return getBrowserIconViewIsActive();
	}

	public void setIconViewEnabled(boolean iconViewEnabled) {
		setBrowserIconViewIsActive(iconViewEnabled);
	}

	/**
	 * Gives the same result as isReferralEligible for the same UserInfo.
	 */
	public boolean isReferralAvailable(UserInfo userInfo) {
		return isReferralEligible(userInfo);
	}

	/**
	 * A third name for setLanguageSettings besides setLanguageTag; all of them write the same
	 * field.
	 */
	public void setLanguage(String language) {
		setLanguageSettings(language);
	}

	/**
	 * Read-only alias. Changes go through setProxySettings.
	 */
	public ProxyConfig getProxy() {
		return getProxySettings();
	}

	public Density getDensity() {
		return this.density;
	}

	/**
	 * Persists like the other setters. getDisplayScaling, getUiScaling and getScaling all return
	 * this same value.
	 */
	public void setDensity(Density density) {
		this.density = density;

		this.applicationSettingsDao.update(this);
	}

	public Density getDisplayScaling() {
		return getDensity();
	}

	public Density getUiScaling() {
		return getDensity();
	}

	public Density getScaling() {
		return getDensity();
	}

	public boolean getPdfFilesAreActive() {
		return this.pdfFilesAreActive;
	}

	public void setPdfFilesAreActive(boolean pdfFilesAreActive) {
		this.pdfFilesAreActive = pdfFilesAreActive;

		this.applicationSettingsDao.update(this);
	}

	/**
	 * Restores the same defaults as the field initializers. appStarts, showRateDialog,
	 * showReferralDialog, tourCompleted and showInAppNews are not touched and keep their current
	 * in-memory values.
	 */
	public void reset() {
		this.languageSettings = null;
		this.browserIconViewIsActive = true;
		this.pin = null;
		this.pinReset = true;
		this.pinResetAttempts = 3;
		this.pinAttempt = 1;
		this.hideSystemFiles = false;
		this.previewerIsActive = true;
		this.textFilesAreActive = true;
		this.imageFilesAreActive = true;
		this.audioFilesAreActive = true;
		this.videoFilesAreActive = true;
		this.autoUploadEnabled = false;
		this.autoUploadWifiRequired = false;
		this.autoUploadStartTime = new Date().getTime();
		this.autoUploadMobileLocationId = null;
		this.autoUploadTargetId = null;
		this.autoUploadTargetName = null;
		this.autoUploadEncrypt = true;
		this.proxySettings = null;
		this.analyticsSettings = null;
		this.density = null;
		this.pdfFilesAreActive = true;

		// Calls clear on the store instead of update, so this method does not write the restored
		// values back. A later setter call writes the whole object, including the five untouched
		// fields.
		this.applicationSettingsDao.clear();
	}
}
