/*
 * Maps a storage account object or a StorageType value to the text and logo the UI shows for that
 * storage provider. Each provider has one localized label, fetched through StringUtils.getString
 * with a LAB_PROVIDER_ key. The display-name methods return that label as is. The logo methods use
 * the same label as the key into a static map of logo resource names. The Authenticator overloads
 * pick the provider by runtime class through an instanceof chain, and the StorageType overloads
 * pick it through a switch on the enum. All four methods throw a RuntimeException for input they
 * do not recognize, so a caller never gets a fallback value for an unknown provider.
 */
package com.zenrodor.java.ui.countries;

import com.zenrodor.java.cloud.provider.Authenticator;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.storage.services.dropbox.DropboxAuthenticator;
import com.zenrodor.java.drive.GoogleDriveStorage;
import com.zenrodor.java.onedrive2.OneDriveAuthenticator;
import com.zenrodor.java.f.onedrive.OneDriveBusinessAuthenticator;
import com.zenrodor.java.box.auth.BoxAuthentication;
import com.zenrodor.java.sugarsync.SugarSyncAuthenticator;
import com.zenrodor.java.amazons3.AmazonS3Storage;
import com.zenrodor.java.storage.provider.amazon.AmazonAuthenticator;
import com.zenrodor.java.f.e.hubic.HubicAuthenticator;
import com.zenrodor.java.egnyte.EgnyteAuthenticator;
import com.zenrodor.java.provider.magentacloud.MagentaCloudAuthenticator;
import com.zenrodor.java.cloud.services.hidrive.HiDriveAuthenticator;
import com.zenrodor.java.f.e.n.cubby.CubbyStorage;
import com.zenrodor.java.f.e.n.psmail.PSMailAuthenticator;
import com.zenrodor.java.f.e.n.gmx.GmxStorage;
import com.zenrodor.java.f.e.n.smartdrive.SmartdriveAuthenticator;
import com.zenrodor.java.f.e.m.orange.OrangeStorage;
import com.zenrodor.java.f.e.n.cloudme.CloudMeStorage;
import com.zenrodor.java.f.e.n.graudata.GraudataStorage;
import com.zenrodor.java.f.e.n.storegate.StoregateAuthenticator;
import com.zenrodor.java.f.e.n.livedrive.LivedriveStorage;
import com.zenrodor.java.yandex.YandexStorage;
import com.zenrodor.java.f.e.n.mailbox.MailboxAuthenticator;
import com.zenrodor.java.f.e.n.webdav.WebDavStorage;
import com.zenrodor.java.localstorage.LocalStorageAccount;

import java.util.HashMap;

/**
 * Has only static members; the logo map is its only shared state, and the methods here read that
 * map without ever changing it.
 */
public class ProviderLabels {

    // Logo resource names keyed by the localized provider label
    private static HashMap<String, String> logoResources = new HashMap<String, String>() {{
        // Each key is computed once, when the class is initialized, from whatever
        // StringUtils.getString returns at that moment. Every lookup below calls getString again,
        // so an entry is found only when both calls return equal strings. If two labels localize
        // to the same text, the later put replaces the earlier value under that shared key.
        put(StringUtils.getString("LAB_PROVIDER_Dropbox"), "ic_provider_dropbox");
        put(StringUtils.getString("LAB_PROVIDER_GDrive"), "ic_provider_gdrive");
        put(StringUtils.getString("LAB_PROVIDER_OneDrive"), "ic_provider_onedrive");
        // OneDrive Business reuses the OneDrive icon, so ONEDRIVE and ONEDRIVE_BUSINESS both
        // resolve to ic_provider_onedrive, even though their labels are separate keys.
        put(StringUtils.getString("LAB_PROVIDER_OneDriveBusiness"), "ic_provider_onedrive");
        put(StringUtils.getString("LAB_PROVIDER_Box"), "ic_provider_box");
        put(StringUtils.getString("LAB_PROVIDER_SugarSync"), "ic_provider_sugarsync");
        put(StringUtils.getString("LAB_PROVIDER_Amazon_S3"), "ic_provider_amazon_s3");
        put(StringUtils.getString("LAB_PROVIDER_Amazon_CloudDrive"), "ic_provider_amazon_clouddrive");
        put(StringUtils.getString("LAB_PROVIDER_HubiC"), "ic_provider_hubic");
        put(StringUtils.getString("LAB_PROVIDER_Filespots"), "ic_provider_filespots");
        put(StringUtils.getString("LAB_PROVIDER_Egnyte"), "ic_provider_egnyte");
        put(StringUtils.getString("LAB_PROVIDER_Telekom"), "ic_provider_telekom");
        // Reached both from HiDriveAuthenticator and from StorageType.STRATO, which the switch
        // below sends to the HiDrive label.
        put(StringUtils.getString("LAB_PROVIDER_HiDrive"), "ic_provider_hidrive");
        put(StringUtils.getString("LAB_PROVIDER_Cubby"), "ic_provider_cubby");
        put(StringUtils.getString("LAB_PROVIDER_PSMail"), "ic_provider_psmail");
        put(StringUtils.getString("LAB_PROVIDER_GMX"), "ic_provider_gmx");
        // The WebDe label maps to ic_provider_web; getLogo reaches it for SmartdriveAuthenticator
        // and for StorageType.SMARTDRIVE.
        put(StringUtils.getString("LAB_PROVIDER_WebDe"), "ic_provider_web");
        put(StringUtils.getString("LAB_PROVIDER_Orange"), "ic_provider_orange");
        put(StringUtils.getString("LAB_PROVIDER_CloudMe"), "ic_provider_cloudme");
        put(StringUtils.getString("LAB_PROVIDER_GrauData"), "ic_provider_grau");
        put(StringUtils.getString("LAB_PROVIDER_Storegate"), "ic_provider_storegate");
        put(StringUtils.getString("LAB_PROVIDER_Livedrive"), "ic_provider_livedrive");
        put(StringUtils.getString("LAB_PROVIDER_Yandex"), "ic_provider_yandex");
        put(StringUtils.getString("LAB_PROVIDER_Mailbox"), "ic_provider_mailbox");
        // The WebDavAdv label is the one used for WebDavStorage objects and for
        // StorageType.WEBDAV.
        put(StringUtils.getString("LAB_PROVIDER_WebDavAdv"), "ic_provider_webdav");
        put(StringUtils.getString("LAB_PROVIDER_Local"), "ic_provider_local");
        put(StringUtils.getString("LAB_PROVIDER_LocalAdv"), "ic_provider_local_adv");
        // Where an entry appears in this list has no effect on lookups, because HashMap keeps no
        // order and matches by key only.
        put(StringUtils.getString("LAB_PROVIDER_MagentaCloud"), "ic_provider_magentacloud");
    }};

    /**
     * Finds the provider label the same way getDisplayName(Authenticator) does, then looks that
     * label up in logoResources. Keep the two chains in the same order with the same classes, or
     * the logo and the name for one account can disagree. If the label has no entry in the map,
     * HashMap.get returns null and so does this method, without an exception.
     */
    public static String getLogo(Authenticator authenticator)
    {
        // Branches are tested from top to bottom, and the first instanceof that holds wins. If one
        // checked class extends another, the subclass check has to come first, or its branch can
        // never be reached.
        if (authenticator instanceof DropboxAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_Dropbox"));
        }
        else if (authenticator instanceof GoogleDriveStorage)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_GDrive"));
        }
        else if (authenticator instanceof OneDriveAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_OneDrive"));
        }
        else if (authenticator instanceof OneDriveBusinessAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_OneDriveBusiness"));
        }
        else if (authenticator instanceof BoxAuthentication)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_Box"));
        }
        else if (authenticator instanceof SugarSyncAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_SugarSync"));
        }
        else if (authenticator instanceof AmazonS3Storage)
        {
            // AmazonS3Storage is tested before AmazonAuthenticator, so an object that is an
            // instance of both gets the S3 logo rather than the Cloud Drive one.
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_Amazon_S3"));
        }
        else if (authenticator instanceof AmazonAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_Amazon_CloudDrive"));
        }
        else if (authenticator instanceof HubicAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_HubiC"));
        }
        else if (authenticator instanceof EgnyteAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_Egnyte"));
        }
        else if (authenticator instanceof MagentaCloudAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_MagentaCloud"));
        }
        else if (authenticator instanceof HiDriveAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_HiDrive"));
        }
        else if (authenticator instanceof CubbyStorage)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_Cubby"));
        }
        else if (authenticator instanceof PSMailAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_PSMail"));
        }
        else if (authenticator instanceof GmxStorage)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_GMX"));
        }
        else if (authenticator instanceof SmartdriveAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_WebDe"));
        }
        else if (authenticator instanceof OrangeStorage)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_Orange"));
        }
        else if (authenticator instanceof CloudMeStorage)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_CloudMe"));
        }
        else if (authenticator instanceof GraudataStorage)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_GrauData"));
        }
        else if (authenticator instanceof StoregateAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_Storegate"));
        }
        else if (authenticator instanceof LivedriveStorage)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_Livedrive"));
        }
        else if (authenticator instanceof YandexStorage)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_Yandex"));
        }
        else if (authenticator instanceof MailboxAuthenticator)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_Mailbox"));
        }
        else if (authenticator instanceof WebDavStorage)
        {
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_WebDavAdv"));
        }
        else if (authenticator instanceof LocalStorageAccount)
        {
            // LocalStorageAccount resolves to ic_provider_local.
            return logoResources.get(StringUtils.getString("LAB_PROVIDER_Local"));
        }

        // Reached for any class that no branch matched, and also for null, because instanceof is
        // false for null. With null, authenticator.toString() throws a NullPointerException before
        // this RuntimeException is built.
        throw new RuntimeException("authenticator logo not available " + authenticator.toString());
    }

    /**
     * Example: getLogo(StorageType.STRATO) fetches the LAB_PROVIDER_HiDrive label, finds the entry
     * made from that label at class initialization, and returns ic_provider_hidrive.
     */
    public static String getLogo(StorageType provider)
    {
        // Switching on a null provider throws a NullPointerException before any case is tried, so
        // the default branch never sees null.
        switch (provider)
        {
            case DROPBOX:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_Dropbox"));

            case GOOGLEDRIVE:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_GDrive"));

            case ONEDRIVE:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_OneDrive"));

            case ONEDRIVE_BUSINESS:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_OneDriveBusiness"));

            case BOX:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_Box"));

            case SUGARSYNC:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_SugarSync"));

            case AMAZONCLOUDDRIVE:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_Amazon_CloudDrive"));

            case AMAZONS3:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_Amazon_S3"));

            case MAGENTACLOUD:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_MagentaCloud"));

            // STRATO has no label of its own and is shown with the HiDrive label and logo.
            case STRATO:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_HiDrive"));

            case GMX:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_GMX"));

            case SMARTDRIVE:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_WebDe"));

            case ORANGE:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_Orange"));

            case HUBIC:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_HubiC"));

            case MAILBOX:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_Mailbox"));

            case CLOUDME:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_CloudMe"));

            case GRAUDATA:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_GrauData"));

            case STOREGATE:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_Storegate"));

            case EGNYTE:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_Egnyte"));

            case CUBBY:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_Cubby"));

            case PSMAIL:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_PSMail"));

            case LIVEDRIVE:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_Livedrive"));

            case YANDEX:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_Yandex"));

            case WEBDAV:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_WebDavAdv"));

            case LOCAL:
                return logoResources.get(StringUtils.getString("LAB_PROVIDER_Local"));

            // Any StorageType constant without a case lands here. A new enum constant therefore
            // needs a case here and in getDisplayName(StorageType), or both methods throw for it.
            default:
                throw new RuntimeException("authenticator logo not available " + provider.toString());
        }
    }

    /**
     * Returns the localized label directly and never touches logoResources, so unlike getLogo it
     * cannot return null because of a missing map entry. It checks the classes in the same order
     * as getLogo(Authenticator), and the first match wins.
     */
    public static String getDisplayName(Authenticator authenticator)
    {
        if (authenticator instanceof DropboxAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_Dropbox");
        }
        else if (authenticator instanceof GoogleDriveStorage)
        {
            return StringUtils.getString("LAB_PROVIDER_GDrive");
        }
        else if (authenticator instanceof OneDriveAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_OneDrive");
        }
        else if (authenticator instanceof OneDriveBusinessAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_OneDriveBusiness");
        }
        else if (authenticator instanceof BoxAuthentication)
        {
            return StringUtils.getString("LAB_PROVIDER_Box");
        }
        else if (authenticator instanceof SugarSyncAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_SugarSync");
        }
        else if (authenticator instanceof AmazonS3Storage)
        {
            return StringUtils.getString("LAB_PROVIDER_Amazon_S3");
        }
        else if (authenticator instanceof AmazonAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_Amazon_CloudDrive");
        }
        else if (authenticator instanceof HubicAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_HubiC");
        }
        else if (authenticator instanceof EgnyteAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_Egnyte");
        }
        else if (authenticator instanceof MagentaCloudAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_MagentaCloud");
        }
        else if (authenticator instanceof HiDriveAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_HiDrive");
        }
        else if (authenticator instanceof CubbyStorage)
        {
            return StringUtils.getString("LAB_PROVIDER_Cubby");
        }
        else if (authenticator instanceof PSMailAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_PSMail");
        }
        else if (authenticator instanceof GmxStorage)
        {
            return StringUtils.getString("LAB_PROVIDER_GMX");
        }
        else if (authenticator instanceof SmartdriveAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_WebDe");
        }
        else if (authenticator instanceof OrangeStorage)
        {
            return StringUtils.getString("LAB_PROVIDER_Orange");
        }
        else if (authenticator instanceof CloudMeStorage)
        {
            return StringUtils.getString("LAB_PROVIDER_CloudMe");
        }
        else if (authenticator instanceof GraudataStorage)
        {
            return StringUtils.getString("LAB_PROVIDER_GrauData");
        }
        else if (authenticator instanceof StoregateAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_Storegate");
        }
        else if (authenticator instanceof LivedriveStorage)
        {
            return StringUtils.getString("LAB_PROVIDER_Livedrive");
        }
        else if (authenticator instanceof YandexStorage)
        {
            return StringUtils.getString("LAB_PROVIDER_Yandex");
        }
        else if (authenticator instanceof MailboxAuthenticator)
        {
            return StringUtils.getString("LAB_PROVIDER_Mailbox");
        }
        else if (authenticator instanceof WebDavStorage)
        {
            return StringUtils.getString("LAB_PROVIDER_WebDavAdv");
        }
        else if (authenticator instanceof LocalStorageAccount)
        {
            return StringUtils.getString("LAB_PROVIDER_Local");
        }

        // Handles null the same way getLogo(Authenticator) does: null fails every instanceof test,
        // and the toString call then throws a NullPointerException instead of this
        // RuntimeException.
        throw new RuntimeException("storage display name not available " + authenticator.toString());
    }

    /**
     * Mirrors getLogo(StorageType) case for case but returns the label itself. For example,
     * SMARTDRIVE yields the LAB_PROVIDER_WebDe text here, while getLogo(SMARTDRIVE) turns that
     * same text into ic_provider_web.
     */
    public static String getDisplayName(StorageType provider)
    {
        // A null provider throws a NullPointerException at this switch, as in
        // getLogo(StorageType).
        switch (provider)
        {
            case DROPBOX:
                return StringUtils.getString("LAB_PROVIDER_Dropbox");

            case GOOGLEDRIVE:
                return StringUtils.getString("LAB_PROVIDER_GDrive");

            case ONEDRIVE:
                return StringUtils.getString("LAB_PROVIDER_OneDrive");

            case ONEDRIVE_BUSINESS:
                return StringUtils.getString("LAB_PROVIDER_OneDriveBusiness");

            case BOX:
                return StringUtils.getString("LAB_PROVIDER_Box");

            case SUGARSYNC:
                return StringUtils.getString("LAB_PROVIDER_SugarSync");

            case AMAZONCLOUDDRIVE:
                return StringUtils.getString("LAB_PROVIDER_Amazon_CloudDrive");

            case AMAZONS3:
                return StringUtils.getString("LAB_PROVIDER_Amazon_S3");

            case MAGENTACLOUD:
                return StringUtils.getString("LAB_PROVIDER_MagentaCloud");

            // STRATO is shown under the HiDrive label, which matches the logo that getLogo picks
            // for it.
            case STRATO:
                return StringUtils.getString("LAB_PROVIDER_HiDrive");

            case GMX:
                return StringUtils.getString("LAB_PROVIDER_GMX");

            case SMARTDRIVE:
                return StringUtils.getString("LAB_PROVIDER_WebDe");

            case ORANGE:
                return StringUtils.getString("LAB_PROVIDER_Orange");

            case HUBIC:
                return StringUtils.getString("LAB_PROVIDER_HubiC");

            case MAILBOX:
                return StringUtils.getString("LAB_PROVIDER_Mailbox");

            case CLOUDME:
                return StringUtils.getString("LAB_PROVIDER_CloudMe");

            case GRAUDATA:
                return StringUtils.getString("LAB_PROVIDER_GrauData");

            case STOREGATE:
                return StringUtils.getString("LAB_PROVIDER_Storegate");

            case EGNYTE:
                return StringUtils.getString("LAB_PROVIDER_Egnyte");

            case CUBBY:
                return StringUtils.getString("LAB_PROVIDER_Cubby");

            case PSMAIL:
                return StringUtils.getString("LAB_PROVIDER_PSMail");

            case LIVEDRIVE:
                return StringUtils.getString("LAB_PROVIDER_Livedrive");

            case YANDEX:
                return StringUtils.getString("LAB_PROVIDER_Yandex");

            case WEBDAV:
                return StringUtils.getString("LAB_PROVIDER_WebDavAdv");

            case LOCAL:
                return StringUtils.getString("LAB_PROVIDER_Local");

            default:
                // provider cannot be null here, because a null value already failed at the switch,
                // so the message always names the unhandled constant.
                throw new RuntimeException("storage display name not available " + provider.toString());
        }
    }
}
