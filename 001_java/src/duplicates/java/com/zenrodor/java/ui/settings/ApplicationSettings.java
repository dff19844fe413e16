/*
 * Holds the application preferences kept on the device and writes the whole set back through
 * ApplicationSettingsDao after each change. The public constructor asks the DAO for a stored copy
 * and, when there is one, copies its values over the field defaults. The private Jackson
 * constructor is what builds that stored copy from JSON. Every setter, and reset, first assigns
 * the new value and then passes this object to saveApplicationSettings, so callers never need a
 * separate save step. Fields marked with @JsonProperty make up the stored JSON, while the DAO
 * reference is kept out of it.
 */
package com.zenrodor.java.ui.settings;

import com.zenrodor.java.analytics.AnalyticsSettings;
import com.zenrodor.java.keyholder2.LicenseType;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.ui.database.ApplicationSettingsDao;
import com.zenrodor.java.ui.level.Density;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class will read and store application settings which will be stored on the device.
 */
public class ApplicationSettings {

    /**
     * Stays zero until setAppStarts stores a value; this class never changes it on its own, and
     * reset leaves it as it is.
     */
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
    
   /**
    * Null means no language has been chosen; reset puts it back to null.
    */
   @JsonProperty("languageSettings")
    private String languageSettings = null;
        
   /**
    * Has no initializer, so it is null until loaded or set; reset does not touch it.
    */
   @JsonProperty("density")
   private Density density;
   
    /**
     * This flag and the five file-type flags after it default to true, and reset restores all six
     * to true.
     */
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
    
    @JsonProperty("pdfFilesAreActive")
    private boolean pdfFilesAreActive = true;
    
    /**
     * Null until loaded or set, and reset clears it back to null.
     */
    @JsonProperty("analyticsSettings")
    private AnalyticsSettings analyticsSettings;

    /**
     * Setters and reset save through this reference, so call them only on instances from the
     * public constructor; instances built from JSON have it null.
     */
    @JsonIgnore
    private ApplicationSettingsDao applicationSettingsDao;

    public ApplicationSettings(ApplicationSettingsDao applicationSettingsDao) {
        this.applicationSettingsDao = applicationSettingsDao;
        ApplicationSettings fields;
        
        // A null result, from a missing row, an unopened table or a failed read, leaves every
        // field at its initializer. A first run therefore starts with appStarts 0, the dialogs and
        // flags on, tourCompleted false and density null. Once the DAO has read or saved an
        // instance it returns that cached object, so a second ApplicationSettings copies the first
        // one's current values.
        if ((fields = applicationSettingsDao.getApplicationSettings()) != null) {
            this.appStarts = fields.getAppStarts();
            this.showRateDialog = fields.getShowRateDialog();
            this.showReferralDialog = fields.getShowReferralDialog();
            this.tourCompleted = fields.getTourCompleted();
            this.showInAppNews = fields.getShowInAppNews();
            this.languageSettings = fields.getLanguageSettings();
            this.density = fields.getDensity();
            this.previewerIsActive = fields.getPreviewerIsActive();
            this.textFilesAreActive = fields.getTextFilesAreActive();
            this.imageFilesAreActive = fields.getImageFilesAreActive();
            this.audioFilesAreActive = fields.getAudioFilesAreActive();
            this.videoFilesAreActive = fields.getVideoFilesAreActive();
            this.pdfFilesAreActive = fields.getPdfFilesAreActive();
            this.analyticsSettings = fields.getAnalyticsSettings();
        }
    }
    
    /**
     * Jackson calls this with the stored JSON values matched by name. A property missing from the
     * JSON arrives as the Java default, so a record without pdfFilesAreActive yields false here,
     * not the field's true initializer, because this body overwrites the initializer. The DAO
     * field is not set here.
     */
    @JsonCreator
    private ApplicationSettings(@JsonProperty("appStarts") int appStarts,
            @JsonProperty("showRateDialog") boolean showRateDialog,
            @JsonProperty("showReferralDialog") boolean showReferralDialog,
            @JsonProperty("tourCompleted") boolean tourCompleted,
            @JsonProperty("showInAppNews") boolean showInAppNews,
            @JsonProperty("languageSettings") String languageSettings,
            @JsonProperty("density") Density density,
            @JsonProperty("previewerIsActive") boolean previewerIsActive,
            @JsonProperty("textFilesAreActive") boolean textFilesAreActive,
            @JsonProperty("imageFilesAreActive") boolean imageFilesAreActive,
            @JsonProperty("audioFilesAreActive") boolean audioFilesAreActive,
            @JsonProperty("videoFilesAreActive") boolean videoFilesAreActive,
            @JsonProperty("pdfFilesAreActive") boolean pdfFilesAreActive,
            @JsonProperty("autoUploadEnabled") boolean autoUploadEnabled,
            @JsonProperty("autoUploadWifiRequired") boolean autoUploadWifiRequired,
            @JsonProperty("autoUploadStartTime") long autoUploadStartTime,
            @JsonProperty("autoUploadMobileLocationId") String autoUploadMobileLocationId,
            @JsonProperty("autoUploadTargetId") String autoUploadTargetId,
            @JsonProperty("autoUploadTargetName") String autoUploadTargetName,
            @JsonProperty("autoUploadEncrypt") boolean autoUploadEncrypt,
            @JsonProperty("analyticsSettings") AnalyticsSettings analyticsSettings) {
        this.appStarts = appStarts;
        this.showRateDialog = showRateDialog;
        this.showReferralDialog = showReferralDialog;
        this.tourCompleted = tourCompleted;
        this.showInAppNews = showInAppNews;
        this.languageSettings = languageSettings;
        this.density = density;
        this.previewerIsActive = previewerIsActive;
        this.textFilesAreActive = textFilesAreActive;
        this.imageFilesAreActive = imageFilesAreActive;
        this.audioFilesAreActive = audioFilesAreActive;
        this.videoFilesAreActive = videoFilesAreActive;
        this.pdfFilesAreActive = pdfFilesAreActive;
        this.analyticsSettings = analyticsSettings;
    }

    public int getAppStarts() {
        return this.appStarts;
    }

    public void setAppStarts(int appStarts) {
        this.appStarts = appStarts;
        // Each setter saves the full object, so changing two settings means two writes of the
        // whole JSON.
        this.applicationSettingsDao.saveApplicationSettings(this);
    }

    public boolean getShowRateDialog() {
        return this.showRateDialog;
    }

    public void setShowRateDialog(boolean showRateDialog) {
        this.showRateDialog = showRateDialog;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }
    
    /**
     * Private, used by the public constructor when copying stored values; outside code asks
     * shouldShowReferralDialog instead.
     */
    private boolean getShowReferralDialog() {
        return this.showReferralDialog;
    }

    public void setShowReferralDialog(boolean showReferralDialog) {
        this.showReferralDialog = showReferralDialog;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }
    
    /**
     * True only for a FREE account with the referral flag still set; a paid account gets false
     * even while the flag is true. The account must be non-null, since its type is read first.
     */
    public boolean shouldShowReferralDialog(User account) {
        if (account.getAccountType() == LicenseType.FREE && this.showReferralDialog) {
            return true;
        }
        return false;
    }
    
    public boolean getTourCompleted() {
        return this.tourCompleted;
    }

    public void setTourCompleted(boolean tourCompleted) {
        this.tourCompleted = tourCompleted;
        this.applicationSettingsDao.saveApplicationSettings(this);        
    }

    public boolean getShowInAppNews() {
        return this.showInAppNews;
    }

    public void setShowInAppNews(boolean showInAppNews) {
        this.showInAppNews = showInAppNews;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }

    public String getLanguageSettings() {
        return this.languageSettings;
    }

    public void setLanguageSettings(String languageId) {
        this.languageSettings = languageId;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }
    
    public Density getDensity() {
        return this.density;
    }

    public void setDensity(Density density) {
        this.density = density;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }

    public boolean getPreviewerIsActive() {
        return this.previewerIsActive;
    }

    public void setPreviewerIsActive(boolean previewerIsActive) {
        this.previewerIsActive = previewerIsActive;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }

    public boolean getTextFilesAreActive() {
        return this.textFilesAreActive;
    }

    public void setTextFilesAreActive(boolean textFilesAreActive) {
        this.textFilesAreActive = textFilesAreActive;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }

    public boolean getImageFilesAreActive() {
        return this.imageFilesAreActive;
    }

    public void setImageFilesAreActive(boolean imageFilesAreActive) {
        this.imageFilesAreActive = imageFilesAreActive;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }

    public boolean getAudioFilesAreActive() {
        return this.audioFilesAreActive;
    }

    public void setAudioFilesAreActive(boolean audioFilesAreActive) {
        this.audioFilesAreActive = audioFilesAreActive;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }

    public boolean getVideoFilesAreActive() {
        return this.videoFilesAreActive;
    }

    public void setVideoFilesAreActive(boolean videoFilesAreActive) {
        this.videoFilesAreActive = videoFilesAreActive;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }

    public boolean getPdfFilesAreActive() {
        return this.pdfFilesAreActive;
    }

    public void setPdfFilesAreActive(boolean pdfFilesAreActive) {
        this.pdfFilesAreActive = pdfFilesAreActive;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }

    public AnalyticsSettings getAnalyticsSettings()
    {
        return analyticsSettings;
    }

    public void setAnalyticsSettings(AnalyticsSettings analyticsSettings)
    {
        this.analyticsSettings = analyticsSettings;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }

    /**
     * Restores the language, previewer, file-type and analytics values to their defaults. It keeps
     * appStarts, the dialog flags, tourCompleted, showInAppNews and density, then saves once.
     */
    public void reset() {
        this.languageSettings = null;
        this.previewerIsActive = true;
        this.textFilesAreActive = true;
        this.imageFilesAreActive = true;
        this.audioFilesAreActive = true;
        this.videoFilesAreActive = true;
        this.pdfFilesAreActive = true;
        this.analyticsSettings = null;
        this.applicationSettingsDao.saveApplicationSettings(this);
    }
}
