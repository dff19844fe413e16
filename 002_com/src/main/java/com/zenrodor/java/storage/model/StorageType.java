/*
 * Enumerates the storage types and maps authenticator objects to them. Two static overloads of
 * getStorageType are chosen by the argument's compile-time type. Each tests the object against
 * concrete classes with instanceof in a fixed order and returns the first match. When nothing
 * matches, the first overload throws and the second returns null. valuesAsList copies every
 * constant, in declaration order, into a new mutable list.
 */
package com.zenrodor.java.storage.model;

import com.zenrodor.java.cloud.provider.Authenticator;
import com.zenrodor.java.storage.provider.amazon.AmazonAuthenticator;
import com.zenrodor.java.amazons3.AmazonS3Storage;
import com.zenrodor.java.box.auth.BoxAuthentication;
import com.zenrodor.java.storage.services.dropbox.DropboxAuthenticator;
import com.zenrodor.java.egnyte.EgnyteAuthenticator;
import com.zenrodor.java.googledrive.GoogleDriveAuthenticator;
import com.zenrodor.java.f.e.hubic.HubicAuthenticator;
import com.zenrodor.java.localstorage.LocalStorageAccount;
import com.zenrodor.java.provider.magentacloud.MagentaCloudAuthenticator;
import com.zenrodor.java.onedrive2.OneDriveAuthenticator;
import com.zenrodor.java.f.onedrive.OneDriveBusinessAuthenticator;
import com.zenrodor.java.f.e.m.orange.OrangeStorage;
import com.zenrodor.java.cloud.services.hidrive.HiDriveAuthenticator;
import com.zenrodor.java.sugarsync.SugarSyncAuthenticator;
import com.zenrodor.java.f.e.n.cloudme.CloudMeStorage;
import com.zenrodor.java.f.e.n.cubby.CubbyStorage;
import com.zenrodor.java.f.e.n.webdav.WebDavStorage;
import com.zenrodor.java.f.e.n.gmx.GmxStorage;
import com.zenrodor.java.f.e.n.graudata.GraudataStorage;
import com.zenrodor.java.f.e.n.livedrive.LivedriveStorage;
import com.zenrodor.java.f.e.n.mailbox.MailboxAuthenticator;
import com.zenrodor.java.f.e.n.psmail.PSMailAuthenticator;
import com.zenrodor.java.f.e.n.smartdrive.SmartdriveAuthenticator;
import com.zenrodor.java.f.e.n.storegate.StoregateAuthenticator;
import com.zenrodor.java.yandex.YandexStorage;

import java.util.ArrayList;
import java.util.Collections;

public enum StorageType {
	/**
	 * Declaration order fixes ordinal() and the order of values() and valuesAsList, so inserting a
	 * constant shifts the ordinal of every later one. The Authenticator overload returns only the
	 * first 25 constants, up to LOCAL. The seven after LOCAL can come only from the other
	 * overload.
	 */
	DROPBOX, GOOGLEDRIVE, ONEDRIVE, ONEDRIVE_BUSINESS, BOX, SUGARSYNC, AMAZONCLOUDDRIVE, AMAZONS3, MAGENTACLOUD, STRATO,
    GMX, SMARTDRIVE, ORANGE, HUBIC, MAILBOX, CLOUDME, GRAUDATA, STOREGATE, EGNYTE, CUBBY, PSMAIL, LIVEDRIVE, YANDEX,
	WEBDAV, LOCAL,
	// the providers that only 001 offers
	HOTBOX, NUTSTORE, SHAREPOINT_ONLINE, GRAPH, GRAPH_DE, GRAPH_SHAREPOINT, GRAPH_SHAREPOINT_DE;
	
	/**
	 * Builds a new ArrayList on each call from values(), which returns a fresh array. Callers may
	 * therefore add to, remove from or sort the result without affecting anyone else. The list
	 * holds all 32 constants.
	 */
	public static ArrayList<StorageType> valuesAsList() {
		ArrayList<StorageType> types = new ArrayList<StorageType>();
		Collections.addAll(types, StorageType.values());
		return types;
	}
	
	/**
	 * Checks run top to bottom and the first instanceof match wins, so an object that is an
	 * instance of two listed classes maps to the earlier one. Reordering the checks can therefore
	 * change results. A null argument matches nothing and falls through to the throw.
	 */
	public static StorageType getStorageType(Authenticator authenticator) {
		if (authenticator instanceof DropboxAuthenticator) {
			return DROPBOX;
		}
		if (authenticator instanceof GoogleDriveAuthenticator) {
			return GOOGLEDRIVE;
		}
		if (authenticator instanceof OneDriveAuthenticator) {
			return ONEDRIVE;
		}
		if (authenticator instanceof OneDriveBusinessAuthenticator) {
			return ONEDRIVE_BUSINESS;
		}
		if (authenticator instanceof BoxAuthentication) {
			return BOX;
		}
		if (authenticator instanceof SugarSyncAuthenticator) {
			return SUGARSYNC;
		}
		if (authenticator instanceof AmazonS3Storage) {
			return AMAZONS3;
		}
		if (authenticator instanceof AmazonAuthenticator) {
			return AMAZONCLOUDDRIVE;
		}
		if (authenticator instanceof HubicAuthenticator) {
			return HUBIC;
		}
		if (authenticator instanceof EgnyteAuthenticator) {
			return EGNYTE;
		}
		if (authenticator instanceof MagentaCloudAuthenticator) {
			return MAGENTACLOUD;
		}
		if (authenticator instanceof HiDriveAuthenticator) {
			return STRATO;
		}
		if (authenticator instanceof CubbyStorage) {
			return CUBBY;
		}
		if (authenticator instanceof PSMailAuthenticator) {
			return PSMAIL;
		}
        if (authenticator instanceof GmxStorage) {
            return GMX;
        }
        if (authenticator instanceof SmartdriveAuthenticator) {
            return SMARTDRIVE;
        }
        if (authenticator instanceof OrangeStorage) {
            return ORANGE;
        }
        if (authenticator instanceof CloudMeStorage) {
            return CLOUDME;
        }
        if (authenticator instanceof GraudataStorage) {
            return GRAUDATA;
        }
        if (authenticator instanceof StoregateAuthenticator) {
            return STOREGATE;
        }
        if (authenticator instanceof LivedriveStorage) {
            return LIVEDRIVE;
		}
        if (authenticator instanceof YandexStorage) {
            return YANDEX;
		}
        if (authenticator instanceof MailboxAuthenticator) {
            return MAILBOX;
		}
        if (authenticator instanceof WebDavStorage) {
            return WEBDAV;
		}
		if (authenticator instanceof LocalStorageAccount) {
			return LOCAL;
		}
		// Reached for any object that no check matches. Because the message calls
		// authenticator.toString(), a null argument ends in a NullPointerException here rather
		// than this RuntimeException.
		throw new RuntimeException("authenticator not available " + authenticator.toString());
	}

	/**
	 * The type of one of 001's authenticators (com.zenrodor.java.authenticator.Authenticator2), the
	 * inverse of 001 MobileLocation.createAuthenticator; null for an unknown one. SharePoint Online
	 * is checked before OneDrive for Business, which it extends.
	 */
	public static StorageType getStorageType(com.zenrodor.java.authenticator.Authenticator2 authenticator) {
		// GraphSession is tested first and answers with its own getStorageType, so it overrides
		// every later check. GRAPH, GRAPH_DE, GRAPH_SHAREPOINT and GRAPH_SHAREPOINT_DE are never
		// returned directly in this method and can arrive only through this branch.
		if (authenticator instanceof com.zenrodor.java.onedrive.GraphSession) {
			return ((com.zenrodor.java.onedrive.GraphSession) authenticator).getStorageType();
		}
		if (authenticator instanceof com.zenrodor.java.onedrive2.SharePointOnlineAuthenticator) {
			return SHAREPOINT_ONLINE;
		}
		if (authenticator instanceof com.zenrodor.java.onedrive2.OneDriveBusinessAccount) {
			return ONEDRIVE_BUSINESS;
		}
		if (authenticator instanceof com.zenrodor.java.onedrive2.OneDriveAuthenticator) {
			return ONEDRIVE;
		}
		if (authenticator instanceof com.zenrodor.java.box.BoxAuthenticator) {
			return BOX;
		}
		if (authenticator instanceof com.zenrodor.java.storage.cloud.webdav.cloudme.CloudMeStorage) {
			return CLOUDME;
		}
		if (authenticator instanceof com.zenrodor.java.storage.cloud.webdav.cubby.CubbyStorage) {
			return CUBBY;
		}
		if (authenticator instanceof com.zenrodor.java.dropbox.DropboxAuthenticator) {
			return DROPBOX;
		}
		if (authenticator instanceof com.zenrodor.java.f.e.egnyte.EgnyteAuth) {
			return EGNYTE;
		}
		// This check and the OrangeStorage one below test the same imported classes as the first
		// overload, so such objects map to GOOGLEDRIVE or ORANGE from either method. Every other
		// check here uses a class of its own.
		if (authenticator instanceof GoogleDriveAuthenticator) {
			return GOOGLEDRIVE;
		}
		if (authenticator instanceof com.zenrodor.java.cloud.providers.webdav.gmx.GmxStorage) {
			return GMX;
		}
		if (authenticator instanceof com.zenrodor.java.cloud.providers.webdav.graudata.GrauDataStorage) {
			return GRAUDATA;
		}
		if (authenticator instanceof com.zenrodor.java.network.error.StratoAccount) {
			return STRATO;
		}
		if (authenticator instanceof com.zenrodor.java.cloud.providers.webdav.livedrive.LivedriveStorage) {
			return LIVEDRIVE;
		}
		if (authenticator instanceof com.zenrodor.java.local.LocalAuthenticator) {
			return LOCAL;
		}
		if (authenticator instanceof com.zenrodor.java.cloud.client.SugarSyncAccount) {
			return SUGARSYNC;
		}
		if (authenticator instanceof com.zenrodor.java.storage.amazon.AmazonCloudDriveStorage) {
			return AMAZONCLOUDDRIVE;
		}
		if (authenticator instanceof com.zenrodor.java.amazons3.AmazonS3Authenticator) {
			return AMAZONS3;
		}
		if (authenticator instanceof com.zenrodor.java.magenta.MagentaCloudAuthenticator) {
			return MAGENTACLOUD;
		}
		if (authenticator instanceof com.zenrodor.java.storage.cloud.webdav.generic.WebDavStorage) {
			return WEBDAV;
		}
		if (authenticator instanceof com.zenrodor.java.f.e.p.smartdrive.SmartdriveAccount) {
			return SMARTDRIVE;
		}
		if (authenticator instanceof com.zenrodor.java.f.e.yandex.YandexAuthenticator) {
			return YANDEX;
		}
		if (authenticator instanceof OrangeStorage) {
			return ORANGE;
		}
		if (authenticator instanceof com.zenrodor.java.cloud.providers.webdav.mailbox.MailboxAuthenticator) {
			return MAILBOX;
		}
		if (authenticator instanceof com.zenrodor.java.f.e.p.storegate.StoregateAccount) {
			return STOREGATE;
		}
		if (authenticator instanceof com.zenrodor.java.cloud.providers.webdav.psmail.PsmailAuthenticator) {
			return PSMAIL;
		}
		if (authenticator instanceof com.zenrodor.java.storage.provider.hubic.HubicStorage) {
			return HUBIC;
		}
		if (authenticator instanceof com.zenrodor.java.hotbox.HotboxAuthenticator) {
			return HOTBOX;
		}
		if (authenticator instanceof com.zenrodor.java.cloud.providers.webdav.nutstore.NutstoreAuthenticator) {
			return NUTSTORE;
		}
		// Returns null instead of throwing when none of the 28 class checks match and the object
		// is not a GraphSession. A null argument also lands here, so callers must check the result
		// for null.
		return null;
	}
}
