package com.zenrodor.java.ui;

import com.zenrodor.java.core.AccountLinker;
import com.zenrodor.java.mobilelocation.MobileLocationCache;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.ui.app.ZenrodorMobile;
import com.zenrodor.java.ui.settings.ApplicationSettings;

import java.util.List;

public interface AppContext {

    /**
     * The applications settings.
     * @return the application settings
     */
    ApplicationSettings APPLICATION_SETTINGS();

    /**
     * The Zenrodor SDK.
     * @return the zenrodor SDK
     */
    AccountLinker SDK();

    /**
     * The available mobile locations.
     * @return the mobile locations
     */
    MobileLocationCache MOBILE_LOCATIONS();

    /**
     * An aggregated list of favorites for all locations.
     * @return the list of mobile location items
     */
    List<MobileLocationItem> FAVORITES();

    /**
     * The Zenrodor mobile instance.
     * @return the zenrodor mobile
     */
    ZenrodorMobile getZenrodorMobile();

    /**
     * Open a clicked link
     * @param url link navigation
     */
    void linkPressed(String url);
}
