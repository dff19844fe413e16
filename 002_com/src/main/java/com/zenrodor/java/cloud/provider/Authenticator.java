/*
 * Root type for the per-service login objects, which Jackson stores and restores as polymorphic
 * JSON. The subtype list maps each short service name to the class that reads and writes that
 * service's saved state, so a stored account comes back as the matching authenticator. Beyond
 * initialize, which takes a cancellation token, implementations accept an AuthenticationListener
 * and expose the CloudProvider they back.
 */
package com.zenrodor.java.cloud.provider;

import com.zenrodor.java.cloud.callback.AuthenticationListener;
import com.zenrodor.java.storage.provider.amazon.AmazonAuthenticator;
import com.zenrodor.java.amazons3.AmazonS3Storage;
import com.zenrodor.java.box.auth.BoxAuthentication;
import com.zenrodor.java.storage.services.dropbox.DropboxAuthenticator;
import com.zenrodor.java.egnyte.EgnyteAuthenticator;
import com.zenrodor.java.drive.GoogleDriveStorage;
import com.zenrodor.java.cloud.services.hidrive.HiDriveAuthenticator;
import com.zenrodor.java.f.e.hubic.HubicAuthenticator;
import com.zenrodor.java.localstorage.LocalStorageAccount;
import com.zenrodor.java.provider.magentacloud.MagentaCloudAuthenticator;
import com.zenrodor.java.f.onedrive.OneDriveBusinessAuthenticator;
import com.zenrodor.java.onedrive2.OneDriveAuthenticator;
import com.zenrodor.java.f.e.m.orange.OrangeStorage;
import com.zenrodor.java.sugarsync.SugarSyncAuthenticator;
import com.zenrodor.java.f.e.n.cloudme.CloudMeStorage;
import com.zenrodor.java.f.e.n.cubby.CubbyStorage;
import com.zenrodor.java.f.e.n.gmx.GmxStorage;
import com.zenrodor.java.f.e.n.graudata.GraudataStorage;
import com.zenrodor.java.f.e.n.livedrive.LivedriveStorage;
import com.zenrodor.java.f.e.n.mailbox.MailboxAuthenticator;
import com.zenrodor.java.f.e.n.psmail.PSMailAuthenticator;
import com.zenrodor.java.f.e.n.webdav.WebDavStorage;
import com.zenrodor.java.f.e.n.storegate.StoregateAuthenticator;
import com.zenrodor.java.f.e.n.smartdrive.SmartdriveAuthenticator;
import com.zenrodor.java.yandex.YandexStorage;
import com.zenrodor.java.error.CancellationToken;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * WRAPPER_OBJECT writes each instance as a one-key object whose key is the subtype name, for
 * example {"dropbox": {...}}; with this inclusion the property name is not written as a field.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT, property = "type")
@JsonSubTypes({
        // These names appear in saved JSON, so renaming one makes data stored under the old name
        // unreadable, and a class not listed here cannot be restored. Every name except
        // onedrivebusiness also appears on CloudProvider's list.
        @JsonSubTypes.Type(value = DropboxAuthenticator.class, name = "dropbox"),
        @JsonSubTypes.Type(value = GoogleDriveStorage.class, name = "gdrive"),
        @JsonSubTypes.Type(value = OneDriveAuthenticator.class, name = "skydrive"),
        @JsonSubTypes.Type(value = OneDriveBusinessAuthenticator.class, name = "onedrivebusiness"),
        @JsonSubTypes.Type(value = BoxAuthentication.class, name = "box"),
        @JsonSubTypes.Type(value = SugarSyncAuthenticator.class, name = "sugarsync"),
        @JsonSubTypes.Type(value = AmazonS3Storage.class, name = "amazons3"),
        @JsonSubTypes.Type(value = AmazonAuthenticator.class, name = "amazonclouddrive"),
        @JsonSubTypes.Type(value = EgnyteAuthenticator.class, name = "egnyte"),
        @JsonSubTypes.Type(value = MagentaCloudAuthenticator.class, name = "telekom"),
        @JsonSubTypes.Type(value = HiDriveAuthenticator.class, name = "strato"),
        @JsonSubTypes.Type(value = CubbyStorage.class, name = "cubby"),
        @JsonSubTypes.Type(value = PSMailAuthenticator.class, name = "psmail"),
        @JsonSubTypes.Type(value = GmxStorage.class, name = "gmx"),
        @JsonSubTypes.Type(value = SmartdriveAuthenticator.class, name = "webde"),
        @JsonSubTypes.Type(value = OrangeStorage.class, name = "orange"),
        @JsonSubTypes.Type(value = CloudMeStorage.class, name = "cloudme"),
        @JsonSubTypes.Type(value = GraudataStorage.class, name = "graudata"),
        @JsonSubTypes.Type(value = StoregateAuthenticator.class, name = "storegate"),
        @JsonSubTypes.Type(value = LivedriveStorage.class, name = "livedrive"),
        @JsonSubTypes.Type(value = YandexStorage.class, name = "yandex"),
        @JsonSubTypes.Type(value = MailboxAuthenticator.class, name = "mailbox"),
        @JsonSubTypes.Type(value = HubicAuthenticator.class, name = "hubic"),
        @JsonSubTypes.Type(value = WebDavStorage.class, name = "webdav"),
        @JsonSubTypes.Type(value = LocalStorageAccount.class, name = "local"),
})
public interface Authenticator {
    // Takes a cancellation token so a long-running setup can be stopped by the caller.
    void initialize(CancellationToken cancellationToken);

    void setListener(AuthenticationListener listener);

    // Ignored in JSON, so an authenticator is written without its provider; ProviderAdapter writes
    // the link in the other direction, from operator to authenticator.
    @JsonIgnore
    CloudProvider getProvider();
}
