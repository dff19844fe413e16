/*
 * Builds the mobile app's core objects in one constructor: the application settings, the SDK
 * configured per debug or release build, and the location cache that wraps that SDK. As the SDK's
 * listener, it turns session and event callbacks into asynchronous MobileEventBus events. It
 * subscribes to MobileLocationEventBus so that location results are saved to or removed from the
 * cache, then reported on StorageEventBus. The screens reach settings, SDK, locations and
 * favorites through the AppContext methods, and exit, logout and reset tear state down.
 */
package com.zenrodor.java.ui.app;

import com.zenrodor.java.analytics.AnalyticsSettings;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.core.AccountLinker;
import com.zenrodor.java.core.SdkEventListener;
import com.zenrodor.java.core.SettingsBuilder;
import com.zenrodor.java.c.e.cache.CacheAccessor;
import com.zenrodor.java.events.Event2;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationCache;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.location.sync.LocationResultEvent;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.storage.event.StorageEventBus;
import com.zenrodor.java.storage.event.provider.ProviderResultCode;
import com.zenrodor.java.storage.event.provider.ProviderResultEvent;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.ui.AppContext;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.eventbus.MobileEventBus;
import com.zenrodor.java.ui.eventbus.event.types.FilterResetEvent;
import com.zenrodor.java.ui.eventbus.event.types.ItemChangedEvent;
import com.zenrodor.java.ui.eventbus.event.types.ItemSelectedEvent;
import com.zenrodor.java.ui.eventbus.event.types.SearchClearedEvent;
import com.zenrodor.java.ui.countries.ProviderLabels;
import com.zenrodor.java.ui.settings.ApplicationSettings;
import com.zenrodor.java.ui.app.storage.ApplicationSettingsStore;
import com.zenrodor.java.ui.app.storage.ZenrodorSettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.engio.mbassy.listener.Handler;

/**
 * Root application object of the mobile app.
 */
public class ZenrodorMobile implements SdkEventListener, AppContext {

	/**
	 * Loaded through ApplicationSettingsStore when the constructor runs; reset() clears it through
	 * getSettings().reset().
	 */
	private ApplicationSettings settings;
	/**
	 * Built with this object as its listener, so the session and event callbacks below arrive
	 * here.
	 */
	private AccountLinker sdk;
	private MobileLocationCache locations;

	/**
	 * Constructs the app
	 */
    public ZenrodorMobile() {
		// load application settings
		settings = new ApplicationSettings(new ApplicationSettingsStore());

		// build sdk with configuration
        SettingsBuilder settingsBuilder = new SettingsBuilder();
        // Platform data and the SDK's own settings store are set for both build types before the
        // credential branch.
        settingsBuilder.setPlatform(Platform2.getOsVersion(), Platform2.getArchitecture()).setSettingsStore(new ZenrodorSettingsStore());

        // Debug builds get fixed credentials, a base URL and certificate pinning for the listed
        // hosts; release builds only set credentials, read from the two cache members.
        if (Platform2.isDebug()) {
            settingsBuilder.setClientCredentials("clientId", "clientSecret").setBaseUrl("https://dev.service.example/app/api/v0/").setPinning(new String[]{"94FFDA0492ACA611818C2078279C8188F0BFB5E9"}, new String[]{"dev.service.example", "staging.service.example", "test.service.example"});
        } else {
            settingsBuilder.setClientCredentials(CacheAccessor.getCache().getMember1(), CacheAccessor.getCache().getMember2());
        }

		// build sdk with configuration
		this.sdk = settingsBuilder.build(this);
		// Created after build() because the cache is constructed from the finished SDK.
		this.locations = new MobileLocationCache(sdk);

		// subscribe to MobileLocationEventBus events
		MobileLocationEventBus.getBus().subscribe(this);

		// load analytics settings or create default
        AnalyticsSettings analyticsSettings = getSettings().getAnalyticsSettings();
        // A null result means no analytics settings were stored, so a default is created and
        // written back before being handed to the SDK.
        if (analyticsSettings == null) {
            analyticsSettings = new AnalyticsSettings();
            getSettings().setAnalyticsSettings(analyticsSettings);
        }

		// set analytics settings
		this.sdk.setAnalyticsSettings(analyticsSettings);
	}

    /**
     * Gets the ApplicationSettings.
     *
     * @return the ApplicationSettings
     */
    public ApplicationSettings getSettings() {
        return settings;
    }

    public AccountLinker getSdk() {
        return sdk;
    }

    public MobileLocationCache getLocations() {
        return locations;
    }

    /*
     * The application context of 002's screens: only one ZenrodorApp builds (001's, whose static
     * MOBILE_LOCATIONS()/APPLICATION_SETTINGS() cannot implement this interface), so the screens
     * reach the settings, the SDK, the locations and the favorites through this object.
     */

    @Override
    public ApplicationSettings APPLICATION_SETTINGS() {
        return getSettings();
    }

    @Override
    public AccountLinker SDK() {
        return getSdk();
    }

    @Override
    public MobileLocationCache MOBILE_LOCATIONS() {
        return getLocations();
    }

    @Override
    public List<MobileLocationItem> FAVORITES() {
        // Gathers the favorites of every cached location into a new list in getAll() order; with
        // no locations the list is empty.
        List<MobileLocationItem> favorites = new ArrayList<>();
        for (MobileLocation mobileLocation : getLocations().getAll()) {
            favorites.addAll(mobileLocation.getFavorites());
        }
        return favorites;
    }

    @Override
    public ZenrodorMobile getZenrodorMobile() {
        return this;
    }

    @Override
    public void linkPressed(String url) {
        // Link presses go to the ZenrodorApp singleton.
        ZenrodorApp.getInstance().linkPressed(url);
    }

    @Override
    public void onSessionStarted() {
        MobileEventBus.getBus().publishAsync(new FilterResetEvent());
    }

    @Override
    public void onSessionEnded() {
        // Locations over the SDK limit are trimmed before the search-cleared event goes out;
        // whether anything was removed is not used here.
        trimLocations();
        MobileEventBus.getBus().publishAsync(new SearchClearedEvent());
    }

    @Override
    public void onEventStarted(Event2 event) {
        MobileEventBus.getBus().publishAsync(new ItemChangedEvent(event));
    }

    @Override
    public void onEventFinished(Event2 event) {
        MobileEventBus.getBus().publishAsync(new ItemSelectedEvent(event));
    }

    // removes the first locations until no more than the sdk's item limit remain
    private boolean trimLocations() {
        boolean changed = false;

        List<MobileLocation> sortedLocations = new ArrayList<>(getLocations().getAll());

        int index = 0;
        // Removes from the front of a copied list, so removals from the cache do not shift the
        // indices. For example, with 5 locations and a maximum of 3, indices 0 and 1 are removed,
        // then 5 - 2 > 3 is false. Nothing is removed while the item limit is disabled.
        while (!sortedLocations.isEmpty() && sdk.isItemLimitEnabled() && sortedLocations.size() - index > sdk.getLimits().getMaxItemCount()) {
            getLocations().remove(sortedLocations.get(index));
            index++;
            changed = true;
        }

        return changed;
    }

	/**
	 * Exits the app
	 */
	public void exit() {
		Logger.getCommon().info("vault-mobile exit");
		getLocations().invalidatePresentationCache();
	}

	/**
	 * Logs out of the app
	 */
	public void logout() {
		Logger.getCommon().info("vault-mobile logout");
		getLocations().invalidatePresentationCache();
		// exit() logs again and invalidates the presentation cache a second time; signing out of
		// the SDK comes last.
		exit();
		this.sdk.signOut();
	}

	/**
	 * Resets the app
	 */
	public void reset() {
		Logger.getCommon().info("vault-mobile reset");

        // Clears network state, the settings, every cached location and finally the whole data
        // directory on disk.
        NetworkManager.getInstance().clear();
		getSettings().reset();
        getLocations().clearAll();
        FileHelper.deleteRecursively(new File(Platform2.getDataPath()));
	}

    /**
     * Opens a new {@link MobileLocation} object using the
     * entered {@link StorageType} object.
     *
     * @param storageType the {@link StorageType} enum object
     *
     * @param cancellationToken to allow cancellation of a queued command
     */
    public void open(StorageType storageType, CancellationToken cancellationToken) {
        // The new location is named by the provider's display label and immediately starts
        // authentication with the given token.
        MobileLocation.create(ProviderLabels.getDisplayName(storageType), storageType, sdk).updateAuthentication(cancellationToken);
    }

	/**
	 * Handles events triggered by MobileLocationEventBus
	 *
	 * @param result the event handled by the MobileLocationEventBus
	 */
    @Handler
	public void handleLocationUpdate(LocationResultEvent result) {
        // Each result is reported on StorageEventBus with a matching ProviderResultEvent; only
        // SUCCEEDED, REFRESHED and FAILED_WITH_ERROR change the cache.
        switch (result.getResult()) {
            case SUCCEEDED:

                // A new location takes the current count as its order index, placing it last: with
                // 3 locations stored, it gets index 3. The index is set before saveItem so it is
                // stored with the item.
                result.getMobileLocation().setOrderIndex(getLocations().getAll().size());
                getLocations().saveItem(result.getMobileLocation());
                StorageEventBus.getBus().publishAsync(new ProviderResultEvent(ProviderResultCode.SUCCEEDED));

                break;
            case REFRESHED:

                // A refreshed location is saved again without touching its order index.
                getLocations().saveItem(result.getMobileLocation());
                StorageEventBus.getBus().publishAsync(new ProviderResultEvent(ProviderResultCode.REFRESHED));

                break;
            case CANCELLED:

                StorageEventBus.getBus().publishAsync(new ProviderResultEvent(ProviderResultCode.CANCELLED));

                break;
            case FAILED_WITH_ERROR:

                // A failed location is dropped from the cache, and its error is passed on in the
                // published event.
                getLocations().remove(result.getMobileLocation());
                StorageEventBus.getBus().publishAsync(new ProviderResultEvent(result.getError()));

                break;
            // Any other result is ignored without publishing anything.
            default:
                break;
        }
	}
}
