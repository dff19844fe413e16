/*
 * Turns an item event into purchase links. The constructor copies the device token, user id,
 * license code and level, listener and device limit out of the event, and picks a platform name
 * once. getPersonalUrl and getBusinessUrl then fill a format with the user id and platform, append
 * the token and code, store the result and pass it to Platform.setTempPath. finish notifies the
 * captured listener.
 */
package com.zenrodor.java.ui.grouping;

import com.zenrodor.java.common.support.Platform;
import com.zenrodor.java.core.SettingsListener;
import com.zenrodor.java.c.e.keyserver.KeyServerPolicy;
import com.zenrodor.java.events.ItemEvent;

public class PurchaseLinks {

	private String platform;
	private int licenseLevel;
	private boolean hasLicense;
	private String licenseCode;
	private String userId;
	private String deviceToken;
	private String devicesMax;
	private String url;

	private SettingsListener navigator;

	private static final String PERSONAL_URL_FORMAT = "https://www.store.example/l/in-app-purchase-unlimited-personal/%s/%s";
	private static final String BUSINESS_URL_FORMAT = "https://www.store.example/l/in-app-purchase-unlimited-business/%s/%s";

	public PurchaseLinks(ItemEvent event) {
		deviceToken = event.getName();
		userId = event.getItem().getId();
		// A missing folder means no license, so the code stays null and the level stays 0.
		hasLicense = event.getFolder() != null;
		licenseCode = hasLicense ? event.getFolder().getCode(): null;
		licenseLevel = hasLicense ? event.getFolder().getPercentValue(): 0;
		navigator = event.getListener();
		
		// If several policies carry DEVICES_MAX the last one wins; if none does, devicesMax stays
		// null.
		for(KeyServerPolicy policy : event.getItem().getPolicies()){
			if(policy.getKey().equals("DEVICES_MAX")){
				this.devicesMax=policy.getValue();
			}
		}
		
		// Pick the platform identifier used in the purchase link
		if (!Platform.isHeadless()) {
			platform = "ANDROID";
		} else if (Platform.isWindows())
			platform = "PORTABLE_WINDOWS";
		else if (Platform.isMac())
			platform = "PORTABLE_OSX";
		else if (Platform.isLinux())
			platform = "PORTABLE_LINUX";
	}
	
	/**
	 * Needs a licensed event, since licenseCode is null otherwise.
	 */
	public String getLicenseCodeUpper(){
		return licenseCode.toUpperCase();
	}
	
	public int getLicenseLevel(){
		return licenseLevel;
	}
	
	
	public String getDevicesMax(){
		return devicesMax;
	}
	
	public boolean isLicensed(){
		return hasLicense;
	}
	
	private String buildUrl(String linkFormat){
		// For example, user u1, platform ANDROID, token t and code c give the format path followed
		// by u1/ANDROID/t/c; with no token, neither tail is added.
		url = String.format(linkFormat, userId, platform);
		// the license code is only appended together with the device token
		if (deviceToken != null) {
			url += "/" + deviceToken;
			if (licenseCode != null) {
				url += "/" + licenseCode;
			}
		}
		openUrl();
		return url;
	}
	
	private void openUrl() {
		if (url.isEmpty())
			return;

		Platform.setTempPath(url);
	}

	public String getPersonalUrl() {
		return buildUrl(PERSONAL_URL_FORMAT);
	}

	public String getBusinessUrl() {
		return buildUrl(BUSINESS_URL_FORMAT);
	}

	public void finish() {
		navigator.onChanged();
	}
}
