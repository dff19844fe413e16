/*
 * Sidebar entry for one storage location that asks the location for its account name during
 * construction. When a name comes back, it shows the location's name as header and the account
 * name as subheader.
 */
package com.zenrodor.java.ui.session.sidebar;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.ui.display.ProviderNames;

public class StorageSidebarItem extends SidebarItem {

    private MobileLocation mobileLocation;

    public StorageSidebarItem(MobileLocation mobileLocation, SidebarController controller) {
        // Starts as a single-label entry with an icon path built from the provider name, and
        // matches the sidebar's current collapsed state.
        super(controller, Type.STORAGE, mobileLocation.getDisplayName(), "Provider/" + ProviderNames.getProviderName(mobileLocation.getStorageType()) + ".png", controller.isCollapsed());
        this.mobileLocation = mobileLocation;
        try {
            // The lookup runs synchronously in the constructor with a fresh CancelToken; a null or
            // empty name, or any exception, leaves the plain label in place.
            String remoteDisplayName = mobileLocation.getAccountInfo(new CancelToken()).getName();
            if(remoteDisplayName != null && !remoteDisplayName.isEmpty()) {
                this.setHeader(mobileLocation.getDisplayName());
                this.setSubHeader(remoteDisplayName);
            }
        }
        catch(Exception e) {
            // without a remote name the plain label stays
        }
    }

    public MobileLocation getMobileLocation() {
        return this.mobileLocation;
    }
}
