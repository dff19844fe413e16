/*
 * Turns a mobile storage location into a menu entry: the constructor hands the base class the
 * location's id, its display name twice, a "Provider/<logo>.png" image path picked by storage type
 * and the parent menu's collapsed state, then keeps the location for getMobileLocation.
 */
package com.zenrodor.java.ui.controller.overview;

import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.ui.countries.ProviderLabels;

public class ProviderUserMenuElement extends UserMenuElement
{
	private MobileLocation mobileLocation;
	
	public ProviderUserMenuElement(MobileLocation location, UserMenu parent) 
	{
		super(location.getId(), location.getDisplayName(), location.getDisplayName(), "Provider" + "/" + ProviderLabels.getLogo(location.getStorageType()) + ".png", parent, parent.isCollapsed());
		
		mobileLocation = location;
		
		try 
		{
			String providerName = location.getStorageItem(new CancellationToken()).getName();
			
			// Null or empty names are skipped, so only a real item name becomes the second label.
			if(providerName != null && !providerName.isEmpty())
			{
				setLabels(location.getDisplayName(), providerName);
			}
		}
		catch (CloudStorageException e)
		{
			// the display name is kept as the only label
		}
		catch (CancelledException e)
		{
			// the display name is kept as the only label
		}
	}
	 
	public MobileLocation getMobileLocation()
	{
		return mobileLocation;
	}
}
