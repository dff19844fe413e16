/*
 * Declares the common authenticator API: logging out, registering a login completion callback and
 * reaching the bound CloudOperator. It also tells Jackson how to store any implementation
 * polymorphically. Each concrete class is written under a fixed short name, and when reading, that
 * name selects the class to build. getCloudService is ignored in JSON, so the link between an
 * authenticator and its service is written only from the service side, through
 * AbstractCloudService's authenticator field.
 */
package com.zenrodor.java.authenticator;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.auth.callback.AuthCallback;
import com.zenrodor.java.storage.amazon.AmazonCloudDriveStorage;
import com.zenrodor.java.amazons3.AmazonS3Authenticator;
import com.zenrodor.java.box.BoxAuthenticator;
import com.zenrodor.java.dropbox.DropboxAuthenticator;
import com.zenrodor.java.f.e.egnyte.EgnyteAuth;
import com.zenrodor.java.googledrive.GoogleDriveAuthenticator;
import com.zenrodor.java.hotbox.HotboxAuthenticator;
import com.zenrodor.java.storage.provider.hubic.HubicStorage;
import com.zenrodor.java.local.LocalAuthenticator;
import com.zenrodor.java.magenta.MagentaCloudAuthenticator;
import com.zenrodor.java.onedrive.GraphSession;
import com.zenrodor.java.onedrive2.OneDriveAuthenticator;
import com.zenrodor.java.onedrive2.OneDriveBusinessAccount;
import com.zenrodor.java.onedrive2.SharePointOnlineAuthenticator;
import com.zenrodor.java.f.e.m.orange.OrangeStorage;
import com.zenrodor.java.network.error.StratoAccount;
import com.zenrodor.java.cloud.client.SugarSyncAccount;
import com.zenrodor.java.storage.cloud.webdav.cloudme.CloudMeStorage;
import com.zenrodor.java.storage.cloud.webdav.cubby.CubbyStorage;
import com.zenrodor.java.storage.cloud.webdav.generic.WebDavStorage;
import com.zenrodor.java.cloud.providers.webdav.gmx.GmxStorage;
import com.zenrodor.java.cloud.providers.webdav.graudata.GrauDataStorage;
import com.zenrodor.java.cloud.providers.webdav.livedrive.LivedriveStorage;
import com.zenrodor.java.cloud.providers.webdav.mailbox.MailboxAuthenticator;
import com.zenrodor.java.cloud.providers.webdav.nutstore.NutstoreAuthenticator;
import com.zenrodor.java.cloud.providers.webdav.psmail.PsmailAuthenticator;
import com.zenrodor.java.f.e.p.storegate.StoregateAccount;
import com.zenrodor.java.f.e.p.smartdrive.SmartdriveAccount;
import com.zenrodor.java.f.e.yandex.YandexAuthenticator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * With WRAPPER_OBJECT the value is written as a one-key object whose key is the type name, for
 * example {"dropbox": {...}} for a Dropbox authenticator; the "type" property setting applies only
 * to property-style inclusion, so it does not appear in the output.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.WRAPPER_OBJECT,
        property = "type"
)
@JsonSubTypes({
        // These names are the stored keys, so renaming one, such as "skydrive" for
        // OneDriveAuthenticator, stops existing JSON from being read, and by default an unlisted
        // key fails deserialization. Most names repeat in CloudOperator's list, while
        // "onedrivebusiness", "microsoftgraph", "sharepointonline" and "hubic" appear only here.
        @JsonSubTypes.Type(value = DropboxAuthenticator.class, name = "dropbox")
        , @JsonSubTypes.Type(value = GoogleDriveAuthenticator.class, name = "gdrive")
        , @JsonSubTypes.Type(value = OneDriveAuthenticator.class, name = "skydrive")
        , @JsonSubTypes.Type(value = OneDriveBusinessAccount.class, name = "onedrivebusiness")
        , @JsonSubTypes.Type(value = GraphSession.class, name = "microsoftgraph")
        , @JsonSubTypes.Type(value = SharePointOnlineAuthenticator.class, name = "sharepointonline")
        , @JsonSubTypes.Type(value = BoxAuthenticator.class, name = "box")
        , @JsonSubTypes.Type(value = SugarSyncAccount.class, name = "sugarsync")
        , @JsonSubTypes.Type(value = AmazonS3Authenticator.class, name = "amazons3")
        , @JsonSubTypes.Type(value = AmazonCloudDriveStorage.class, name = "amazonclouddrive")
        , @JsonSubTypes.Type(value = EgnyteAuth.class, name = "egnyte")
        , @JsonSubTypes.Type(value = MagentaCloudAuthenticator.class, name = "telekom")
        , @JsonSubTypes.Type(value = StratoAccount.class, name = "strato")
        , @JsonSubTypes.Type(value = CubbyStorage.class, name = "cubby")
        , @JsonSubTypes.Type(value = PsmailAuthenticator.class, name = "psmail")
        , @JsonSubTypes.Type(value = GmxStorage.class, name = "gmx")
        , @JsonSubTypes.Type(value = SmartdriveAccount.class, name = "webde")
        , @JsonSubTypes.Type(value = OrangeStorage.class, name = "orange")
        , @JsonSubTypes.Type(value = CloudMeStorage.class, name = "cloudme")
        , @JsonSubTypes.Type(value = GrauDataStorage.class, name = "graudata")
        , @JsonSubTypes.Type(value = StoregateAccount.class, name = "storegate")
        , @JsonSubTypes.Type(value = LivedriveStorage.class, name = "livedrive")
        , @JsonSubTypes.Type(value = YandexAuthenticator.class, name = "yandex")
        , @JsonSubTypes.Type(value = MailboxAuthenticator.class, name = "mailbox")
        , @JsonSubTypes.Type(value = HubicStorage.class, name = "hubic")
        , @JsonSubTypes.Type(value = HotboxAuthenticator.class, name = "hotbox")
        , @JsonSubTypes.Type(value = NutstoreAuthenticator.class, name = "nutstore")
        , @JsonSubTypes.Type(value = WebDavStorage.class, name = "webdav")
        , @JsonSubTypes.Type(value = LocalAuthenticator.class, name = "local")
})
public interface Authenticator2 {

    /**
     * Logs out.
     *
     * @param cancelToken The cancel token
     */
    void logout(CancelToken cancelToken);

    /**
     * Sets the login completion listener.
     *
     * @param callback The callback
     */
    void setAuthCompletionListener(AuthCallback callback);

    /**
     * Gets the corresponding cloud service bound to this authenticator
     *
     * @return The cloud operator
     */
    @JsonIgnore
    CloudOperator getCloudService();
}
