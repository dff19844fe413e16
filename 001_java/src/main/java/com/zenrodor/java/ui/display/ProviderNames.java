/*
 * Maps storage providers to the logo resource name and the localized label shown for them,
 * starting from either a live Authenticator2 instance or a StorageType value. Logos come from one
 * static StorageType-to-string table filled once when the class loads. getLogo first picks a
 * StorageType by testing the object's runtime type in a fixed chain of checks and then reads that
 * table, while getLogoForType reads it directly. Display names are not stored: both name methods
 * choose a Localization key per provider and fetch its text on every call. Apart from one
 * GraphSession path in getLogo, an unknown provider always ends in a RuntimeException rather than
 * a default, so adding a provider means updating the table, both if-chains and the switch.
 */
package com.zenrodor.java.ui.display;

import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.authenticator.Authenticator2;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.amazons3.AmazonS3Authenticator;
import com.zenrodor.java.storage.amazon.AmazonCloudDriveStorage;
import com.zenrodor.java.box.BoxAuthenticator;
import com.zenrodor.java.dropbox.DropboxAuthenticator;
import com.zenrodor.java.f.e.egnyte.EgnyteAuth;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.hotbox.HotboxAuthenticator;
import com.zenrodor.java.storage.provider.hubic.HubicStorage;
import com.zenrodor.java.local.LocalAuthenticator;
import com.zenrodor.java.magenta.MagentaCloudAuthenticator;
import com.zenrodor.java.network.error.StratoAccount;
import com.zenrodor.java.storage.cloud.webdav.cubby.CubbyStorage;
import com.zenrodor.java.cloud.providers.webdav.psmail.PsmailAuthenticator;
import com.zenrodor.java.cloud.providers.webdav.gmx.GmxStorage;
import com.zenrodor.java.f.e.p.smartdrive.SmartdriveAccount;
import com.zenrodor.java.f.e.m.orange.OrangeStorage;
import com.zenrodor.java.storage.cloud.webdav.cloudme.CloudMeStorage;
import com.zenrodor.java.cloud.providers.webdav.graudata.GrauDataStorage;
import com.zenrodor.java.f.e.p.storegate.StoregateAccount;
import com.zenrodor.java.cloud.providers.webdav.livedrive.LivedriveStorage;
import com.zenrodor.java.f.e.yandex.YandexAuthenticator;
import com.zenrodor.java.cloud.providers.webdav.mailbox.MailboxAuthenticator;
import com.zenrodor.java.storage.cloud.webdav.generic.WebDavStorage;
import com.zenrodor.java.cloud.providers.webdav.nutstore.NutstoreAuthenticator;
import com.zenrodor.java.onedrive.GraphSession;
import com.zenrodor.java.onedrive2.OneDriveAuthenticator;
import com.zenrodor.java.onedrive2.OneDriveBusinessAccount;
import com.zenrodor.java.onedrive2.SharePointOnlineAuthenticator;
import com.zenrodor.java.cloud.client.SugarSyncAccount;

import java.util.HashMap;

/**
 * Simple class to return the localized user facing provider name and logo for different
 * authenticators or storage types.
 *
 */

@SuppressWarnings("serial")
public class ProviderNames {
    /**
     * Built as an anonymous HashMap subclass whose instance initializer runs the put calls, which
     * is why the class suppresses the serial warning. It holds exactly the StorageType constants
     * that getDisplayNameForType has cases for, and nothing in this class writes to it after
     * initialization. A type missing from it makes getLogoForType throw.
     */
    private static HashMap<StorageType, String> logoFileNames = new HashMap<StorageType, String>() {{
        put(StorageType.DROPBOX, "ic_provider_dropbox");
        put(StorageType.GOOGLEDRIVE, "ic_provider_gdrive");
        put(StorageType.ONEDRIVE, "ic_provider_onedrive");
        // Several types share one logo. ONEDRIVE, ONEDRIVE_BUSINESS, GRAPH and GRAPH_DE all map to
        // ic_provider_onedrive, and the three SharePoint-style types map to
        // ic_provider_sharepoint, so only the label separates them in the UI.
        put(StorageType.ONEDRIVE_BUSINESS, "ic_provider_onedrive");
        put(StorageType.SHAREPOINT_ONLINE, "ic_provider_sharepoint");
        put(StorageType.GRAPH, "ic_provider_onedrive");
        put(StorageType.GRAPH_DE, "ic_provider_onedrive");
        put(StorageType.GRAPH_SHAREPOINT, "ic_provider_sharepoint");
        put(StorageType.GRAPH_SHAREPOINT_DE, "ic_provider_sharepoint");
        put(StorageType.BOX, "ic_provider_box");
        put(StorageType.SUGARSYNC, "ic_provider_sugarsync");
        put(StorageType.AMAZONS3, "ic_provider_amazon_s3");
        put(StorageType.AMAZONCLOUDDRIVE, "ic_provider_amazon_clouddrive");
        put(StorageType.HUBIC, "ic_provider_hubic");
        put(StorageType.EGNYTE, "ic_provider_egnyte");
        put(StorageType.MAGENTACLOUD, "ic_provider_magentacloud");
        // Values need not echo the constant name: STRATO uses ic_provider_hidrive and SMARTDRIVE
        // uses ic_provider_web.
        put(StorageType.STRATO, "ic_provider_hidrive");
        put(StorageType.CUBBY, "ic_provider_cubby");
        put(StorageType.PSMAIL, "ic_provider_psmail");
        put(StorageType.GMX, "ic_provider_gmx");
        put(StorageType.SMARTDRIVE, "ic_provider_web");
        put(StorageType.ORANGE, "ic_provider_orange");
        put(StorageType.CLOUDME, "ic_provider_cloudme");
        put(StorageType.GRAUDATA, "ic_provider_grau");
        put(StorageType.STOREGATE, "ic_provider_storegate");
        put(StorageType.LIVEDRIVE, "ic_provider_livedrive");
        put(StorageType.YANDEX, "ic_provider_yandex");
        put(StorageType.MAILBOX, "ic_provider_mailbox");
        put(StorageType.NUTSTORE, "ic_provider_nutstore");
        put(StorageType.WEBDAV, "ic_provider_webdav");
        put(StorageType.HOTBOX, "ic_provider_hotbox");
        put(StorageType.LOCAL, "ic_provider_local");
    }};

    /**
     * Resolves a StorageType from the runtime class of the authenticator and returns that type's
     * table entry. The checks run top to bottom and the first match wins, so an object that is an
     * instance of more than one listed type gets the earlier branch's logo; a new subtype must go
     * above any listed supertype it extends. A null argument fails the first two instanceof tests
     * and then throws NullPointerException at the getClass call.
     */
    public static String getLogo(Authenticator2 authenticator) {
        if (authenticator instanceof DropboxAuthenticator) {
            return logoFileNames.get(StorageType.DROPBOX);
        } else if (authenticator instanceof Authenticator) {
            return  logoFileNames.get(StorageType.GOOGLEDRIVE);
        } else if (SharePointOnlineAuthenticator.class.equals(authenticator.getClass())) {
            return  logoFileNames.get(StorageType.SHAREPOINT_ONLINE);
        } else if (authenticator instanceof OneDriveBusinessAccount) {
            return  logoFileNames.get(StorageType.ONEDRIVE_BUSINESS);
        } else if (authenticator instanceof GraphSession) {
            return  logoFileNames.get(((GraphSession)authenticator).getStorageType());
        } else if (authenticator instanceof OneDriveAuthenticator) {
            return  logoFileNames.get(StorageType.ONEDRIVE);
        } else if (authenticator instanceof BoxAuthenticator) {
            return  logoFileNames.get(StorageType.BOX);
        } else if (authenticator instanceof SugarSyncAccount) {
            return  logoFileNames.get(StorageType.SUGARSYNC);
        } else if (authenticator instanceof AmazonS3Authenticator) {
            return  logoFileNames.get(StorageType.AMAZONS3);
        } else if (authenticator instanceof AmazonCloudDriveStorage) {
            return  logoFileNames.get(StorageType.AMAZONCLOUDDRIVE);
        } else if (authenticator instanceof HubicStorage) {
            return  logoFileNames.get(StorageType.HUBIC);
        } else if (authenticator instanceof EgnyteAuth) {
            return  logoFileNames.get(StorageType.EGNYTE);
        } else if (authenticator instanceof MagentaCloudAuthenticator) {
            return  logoFileNames.get(StorageType.MAGENTACLOUD);
        } else if (authenticator instanceof StratoAccount) {
            return  logoFileNames.get(StorageType.STRATO);
        } else if (authenticator instanceof CubbyStorage) {
            return  logoFileNames.get(StorageType.CUBBY);
        } else if (authenticator instanceof PsmailAuthenticator) {
            return  logoFileNames.get(StorageType.PSMAIL);
        } else if (authenticator instanceof GmxStorage) {
            return  logoFileNames.get(StorageType.GMX);
        } else if (authenticator instanceof SmartdriveAccount) {
            return  logoFileNames.get(StorageType.SMARTDRIVE);
        } else if (authenticator instanceof OrangeStorage) {
            return  logoFileNames.get(StorageType.ORANGE);
        } else if (authenticator instanceof CloudMeStorage) {
            return  logoFileNames.get(StorageType.CLOUDME);
        } else if (authenticator instanceof GrauDataStorage) {
            return  logoFileNames.get(StorageType.GRAUDATA);
        } else if (authenticator instanceof StoregateAccount) {
            return  logoFileNames.get(StorageType.STOREGATE);
        } else if (authenticator instanceof LivedriveStorage) {
            return  logoFileNames.get(StorageType.LIVEDRIVE);
        } else if (authenticator instanceof YandexAuthenticator) {
            return  logoFileNames.get(StorageType.YANDEX);
        } else if (authenticator instanceof MailboxAuthenticator) {
            return  logoFileNames.get(StorageType.MAILBOX);
        } else if (authenticator instanceof WebDavStorage) {
            return  logoFileNames.get(StorageType.WEBDAV);
        } else if (authenticator instanceof LocalAuthenticator) {
            return  logoFileNames.get(StorageType.LOCAL);
        } else if (authenticator instanceof HotboxAuthenticator) {
            return  logoFileNames.get(StorageType.HOTBOX);
        } else if (authenticator instanceof NutstoreAuthenticator) {
            return  logoFileNames.get(StorageType.NUTSTORE);
        } else {
            throw new RuntimeException("authenticator logo not available " + authenticator.toString());
        }
    }

    /**
     * Looks up the table directly for callers that already hold a StorageType; for example,
     * GRAPH_DE returns ic_provider_onedrive. The null check turns a missing entry into a
     * RuntimeException. A null argument also finds no entry and then fails with
     * NullPointerException when the message calls toString on it.
     */
    public static String getLogoForType(StorageType storageType) {
        String logo = logoFileNames.get(storageType);
        if (logo != null) {
            return logo;
        }
        throw new RuntimeException("authenticator logo not available " + storageType.toString());
    }

    /**
     * The logo resource name of a storage type (see getLogoForType), under the name the sidebar and
     * the favorites use to build "Provider/<name>.png".
     */
    public static String getProviderName(StorageType storageType) {
        return getLogoForType(storageType);
    }

    /**
     * Uses the same kind of runtime-type chain as getLogo, but each branch returns
     * Localization.getString for a LAB_PROVIDER_ key, so the text follows the current localization
     * on every call. The order differs from getLogo: HotboxAuthenticator is tested right after
     * HubicStorage, and NutstoreAuthenticator comes before WebDavStorage and LocalAuthenticator.
     * An object matching several of these types could therefore get its logo and its name from
     * different branches. Null input fails at getClass, as in getLogo.
     */
    public static String getDisplayName(Authenticator2 authenticator) {
        if (authenticator instanceof DropboxAuthenticator) {
            return Localization.getString("LAB_PROVIDER_Dropbox");
        } else if (authenticator instanceof Authenticator) {
            return Localization.getString("LAB_PROVIDER_GDrive");
        } else if (SharePointOnlineAuthenticator.class.equals(authenticator.getClass())) {
            return Localization.getString("LAB_PROVIDER_SharePointOnline");
        } else if (authenticator instanceof OneDriveBusinessAccount) {
            return Localization.getString("LAB_PROVIDER_OneDriveBusiness");
        } else if (authenticator instanceof GraphSession) {
            // The session's StorageType chooses the label, and the DE variants share the keys of
            // their base types. For example, GRAPH and GRAPH_DE both show the
            // LAB_PROVIDER_OneDrive text. A null type makes the switch throw NullPointerException.
            StorageType storageType = ((GraphSession) authenticator).getStorageType();
            switch (storageType) {
                case GRAPH:
                    return Localization.getString("LAB_PROVIDER_OneDrive");
                case GRAPH_DE:
                    return Localization.getString("LAB_PROVIDER_OneDrive");
                case GRAPH_SHAREPOINT:
                    return Localization.getString("LAB_PROVIDER_SharePointOnline");
                case GRAPH_SHAREPOINT_DE:
                    return Localization.getString("LAB_PROVIDER_SharePointOnline");
                // Any other StorageType on a GraphSession is rejected here, even one that
                // getDisplayNameForType knows. getLogo would instead look such a type up in the
                // table.
                default:
                    throw new RuntimeException("storage display name not available " + authenticator.toString());
            }
        } else if (authenticator instanceof OneDriveAuthenticator) {
            return Localization.getString("LAB_PROVIDER_OneDrive");
        } else if (authenticator instanceof BoxAuthenticator) {
            return Localization.getString("LAB_PROVIDER_Box");
        } else if (authenticator instanceof SugarSyncAccount) {
            return Localization.getString("LAB_PROVIDER_SugarSync");
        } else if (authenticator instanceof AmazonS3Authenticator) {
            return Localization.getString("LAB_PROVIDER_Amazon_S3");
        } else if (authenticator instanceof AmazonCloudDriveStorage) {
            return Localization.getString("LAB_PROVIDER_Amazon_CloudDrive");
        } else if (authenticator instanceof HubicStorage) {
            return Localization.getString("LAB_PROVIDER_HubiC");
        } else if (authenticator instanceof HotboxAuthenticator) {
            return Localization.getString("LAB_PROVIDER_MailRuHotbox");
        } else if (authenticator instanceof EgnyteAuth) {
            return Localization.getString("LAB_PROVIDER_Egnyte");
        } else if (authenticator instanceof MagentaCloudAuthenticator) {
            return Localization.getString("LAB_PROVIDER_MagentaCloud");
        } else if (authenticator instanceof StratoAccount) {
            return Localization.getString("LAB_PROVIDER_HiDrive");
        } else if (authenticator instanceof CubbyStorage) {
            return Localization.getString("LAB_PROVIDER_Cubby");
        } else if (authenticator instanceof PsmailAuthenticator) {
            return Localization.getString("LAB_PROVIDER_PSMail");
        } else if (authenticator instanceof GmxStorage) {
            return Localization.getString("LAB_PROVIDER_GMX");
        } else if (authenticator instanceof SmartdriveAccount) {
            return  Localization.getString("LAB_PROVIDER_WebDe");
        } else if (authenticator instanceof OrangeStorage) {
            return Localization.getString("LAB_PROVIDER_Orange");
        } else if (authenticator instanceof CloudMeStorage) {
            return Localization.getString("LAB_PROVIDER_CloudMe");
        } else if (authenticator instanceof GrauDataStorage) {
            return  Localization.getString("LAB_PROVIDER_GrauData");
        } else if (authenticator instanceof StoregateAccount) {
            return Localization.getString("LAB_PROVIDER_Storegate");
        } else if (authenticator instanceof LivedriveStorage) {
            return Localization.getString("LAB_PROVIDER_Livedrive");
        } else if (authenticator instanceof YandexAuthenticator) {
            return Localization.getString("LAB_PROVIDER_Yandex");
        } else if (authenticator instanceof MailboxAuthenticator) {
            return Localization.getString("LAB_PROVIDER_Mailbox");
        } else if (authenticator instanceof NutstoreAuthenticator) {
            return Localization.getString("LAB_PROVIDER_Nutstore");
        } else if (authenticator instanceof WebDavStorage) {
            return Localization.getString("LAB_PROVIDER_WebDavAdv");
        } else if (authenticator instanceof LocalAuthenticator) {
            return Localization.getString("LAB_PROVIDER_Local");
        } else {
            // Fallback for objects that none of the branches recognise. The message names the
            // object through its toString.
            throw new RuntimeException("storage display name not available " + authenticator.toString());
        }
    }

    /**
     * Covers every StorageType present in logoFileNames and uses the same keys as getDisplayName,
     * so a provider gets the same name whether it is looked up by instance or by type. A
     * StorageType constant without a case here reaches the default and throws. A null argument
     * throws NullPointerException at the switch itself.
     */
    public static String getDisplayNameForType(StorageType storageType) {
        switch (storageType) {
            case DROPBOX:
                return Localization.getString("LAB_PROVIDER_Dropbox");
            case GOOGLEDRIVE:
                return Localization.getString("LAB_PROVIDER_GDrive");
            case SHAREPOINT_ONLINE:
                return Localization.getString("LAB_PROVIDER_SharePointOnline");
            case ONEDRIVE_BUSINESS:
                return Localization.getString("LAB_PROVIDER_OneDriveBusiness");
            // GRAPH, GRAPH_DE and ONEDRIVE all resolve to the LAB_PROVIDER_OneDrive text. The two
            // GRAPH_SHAREPOINT types likewise resolve to the same text as SHAREPOINT_ONLINE.
            case GRAPH:
                return Localization.getString("LAB_PROVIDER_OneDrive");
            case GRAPH_DE:
                return Localization.getString("LAB_PROVIDER_OneDrive");
            case GRAPH_SHAREPOINT:
                return Localization.getString("LAB_PROVIDER_SharePointOnline");
            case GRAPH_SHAREPOINT_DE:
                return Localization.getString("LAB_PROVIDER_SharePointOnline");
            case ONEDRIVE:
                return Localization.getString("LAB_PROVIDER_OneDrive");
            case BOX:
                return Localization.getString("LAB_PROVIDER_Box");
            case SUGARSYNC:
                return Localization.getString("LAB_PROVIDER_SugarSync");
            case AMAZONS3:
                return Localization.getString("LAB_PROVIDER_Amazon_S3");
            case AMAZONCLOUDDRIVE:
                return Localization.getString("LAB_PROVIDER_Amazon_CloudDrive");
            case HUBIC:
                return Localization.getString("LAB_PROVIDER_HubiC");
            case HOTBOX:
                return Localization.getString("LAB_PROVIDER_MailRuHotbox");
            case EGNYTE:
                return Localization.getString("LAB_PROVIDER_Egnyte");
            case MAGENTACLOUD:
                return Localization.getString("LAB_PROVIDER_MagentaCloud");
            // Label keys do not always echo the constant: STRATO uses LAB_PROVIDER_HiDrive,
            // SMARTDRIVE uses LAB_PROVIDER_WebDe, HOTBOX uses LAB_PROVIDER_MailRuHotbox and WEBDAV
            // uses LAB_PROVIDER_WebDavAdv. These are the same keys getDisplayName picks for the
            // matching authenticator classes.
            case STRATO:
                return Localization.getString("LAB_PROVIDER_HiDrive");
            case CUBBY:
                return Localization.getString("LAB_PROVIDER_Cubby");
            case PSMAIL:
                return Localization.getString("LAB_PROVIDER_PSMail");
            case GMX:
                return Localization.getString("LAB_PROVIDER_GMX");
            case SMARTDRIVE:
                return Localization.getString("LAB_PROVIDER_WebDe");
            case ORANGE:
                return Localization.getString("LAB_PROVIDER_Orange");
            case CLOUDME:
                return Localization.getString("LAB_PROVIDER_CloudMe");
            case GRAUDATA:
                return Localization.getString("LAB_PROVIDER_GrauData");
            case STOREGATE:
                return Localization.getString("LAB_PROVIDER_Storegate");
            case LIVEDRIVE:
                return Localization.getString("LAB_PROVIDER_Livedrive");
            case YANDEX:
                return Localization.getString("LAB_PROVIDER_Yandex");
            case MAILBOX:
                return Localization.getString("LAB_PROVIDER_Mailbox");
            case NUTSTORE:
                return Localization.getString("LAB_PROVIDER_Nutstore");
            case WEBDAV:
                return Localization.getString("LAB_PROVIDER_WebDavAdv");
            case LOCAL:
                return Localization.getString("LAB_PROVIDER_Local");
            // Guards against StorageType constants with no case above, so a newly added type fails
            // loudly here until it gets its own label key.
            default:
                throw new RuntimeException("storage display name not available " + storageType.toString());
        }
    }
}
