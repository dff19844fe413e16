/*
 * Maps storage operations onto HTTP requests against an Amazon S3 bucket host, treating item ids
 * as object keys and folder keys as ending in "/". Each operation builds a URL from getBaseUrl()
 * plus the key, adds the Host header, has the authenticator authorize the request, executes it,
 * and hands the response to an operation-specific check. Each such check turns 404 or 409 into a
 * message key that names the operation and item kind, then falls back to checkResponse for any
 * other failure. Move and rename are a server-side copy followed by a delete of the source. Folder
 * copy, rename and delete recurse over the single list that listFiles emits, and listFiles follows
 * the listing's markers page by page.
 */
package com.zenrodor.java.amazons3;


import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.api.AccountInfo;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.api.errors.StorageConflictException;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.storage.s3.xml.CommonPrefix;
import com.zenrodor.java.storage.s3.xml.ErrorResponse;
import com.zenrodor.java.storage.provider.amazons3.model.ListBucketResult;
import com.zenrodor.java.storage.provider.amazons3.model.ObjectEntry;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.DownloadRequest;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.request.UploadRequest;
import com.zenrodor.java.network.http.NetworkUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * {@link StorageOperator} implementation for Amazon S3 accounts.
 */
public class AmazonS3StorageOperator extends StorageOperator
{
   /**
    * Defines header field Host.
    */
   private static final String HOST_HEADER = "Host";

   /**
    * Defines header field x-amz-copy-source.
    */
   private static final String COPY_SOURCE_HEADER = "x-amz-copy-source";

   /**
    * Defines header field x-amz-acl.
    */
   private static final String ACL_HEADER = "x-amz-acl";

   /**
    * Defines date format.
    */
   private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

   /**
    * Defines supported capabilities.
    */
   private static final EnumSet<Capability> SUPPORTED_CAPABILITIES =
         EnumSet.of(Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED,  
               Capability.RENAME_FOLDER, Capability.RENAME_FILE,               
               Capability.COPY_FOLDER, Capability.COPY_FILE,             
               Capability.MOVE_FOLDER, Capability.MOVE_FILE,
               Capability.FULL_TOPLEVEL_ACCESS);

   /**
    * Returns base {@link HttpUrl2}.
    * 
    * @return the base {@link HttpUrl2}.
    */
   final HttpUrl2 getBaseUrl()
   {
      // Every request URL starts here: the https scheme plus the host the authenticator reports,
      // with the object key appended as path by each caller.
      return HttpUrl2.create("https", getAuthenticator().getHost());
   }

   /**
    * Returns the {@link AmazonS3Authenticator}.
    * 
    * @return The {@link AmazonS3Authenticator}.
    */
   public final AmazonS3Authenticator getAuthenticator()
   {
      // The cast holds because the only constructor passes an AmazonS3Authenticator to super.
      return (AmazonS3Authenticator) super.getBaseAuthenticator();
   }

   /**
    * {@inheritDoc}
    * 
    * @param authenticator
    *           {@link AmazonS3Authenticator} see {@link AmazonS3Authenticator}.
    */
   @JsonCreator
   public AmazonS3StorageOperator(@JsonProperty("authenticator") AmazonS3Authenticator authenticator)
   {
      // Jackson uses this constructor when deserializing and fills the authenticator from the
      // "authenticator" property.
      super(authenticator);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getRootId()
   {
      // Other methods compare folder ids against this same "/" to mean the bucket's top level, as
      // in uploadFileInternal, createFolder and listFiles.
      return "/";
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getRootName()
   {
      return "S3";
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean supports(Capability capability)
   {
      // The answer comes only from the fixed capability set, so the same answer holds for every
      // account.
      return SUPPORTED_CAPABILITIES.contains(capability);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public StorageItem uploadFile(String folderId, String localPath, ProgressListener<Long> listener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // Upload and update share one path: a PUT of the whole file to the key built from the folder
      // and the local file name.
      return uploadToPath(folderId, localPath, listener, cancelToken);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public StorageItem updateFile(String id, String folderId, String localPath, ProgressListener<Long> listener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // Only a null id is rejected; the upload below writes the key built from folderId and the
      // local file's name.
      if (id == null)
      {
         throw new IllegalArgumentException();
      }

      return uploadToPath(folderId, localPath, listener, cancelToken);
   }

   /**
    * Uploads file to path.
    * 
    * @throws StorageException
    *            if an error occurred during upload.
    * @throws NetworkException
    *            if an error occurred during upload.
    * @throws CancelledException
    *            if an error occurred during upload.
    */
   private StorageItem uploadToPath(String folderId, String localPath, ProgressListener<Long> listener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // Plain delegation, so uploadFile and updateFile reach the same request code.
      return uploadFileInternal(folderId, localPath, listener, cancelToken);
   }

   /**
    * Uploads file internal.
    * 
    * @throws StorageException
    *            if an error occurred during upload.
    * @throws NetworkException
    *            if an error occurred during upload.
    * @throws CancelledException
    *            if an error occurred during upload.
    */
   private StorageItem uploadFileInternal(String folderId, String localPath, ProgressListener<Long> listener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // The local file's name becomes the last segment of the object key.
      LocalFile localFile = LocalFile.fromPath(localPath);
      String fileName = localFile.getName();

      String target = folderId;
      // A trailing "/" is removed from any folder except the root, so "docs/" becomes "docs" while
      // "/" stays "/", ready for the comparison below.
      if (!folderId.equals("/") && target.endsWith("/"))
      {
         target = target.substring(0, target.length() - 1);
      }

      HttpUrl2 url = null;
      // At the root the file name alone is appended; otherwise the folder path and then the file
      // name, so folder "docs/" and file "a.txt" address the key under "docs" named "a.txt".
      if (target.equals("/"))
      {
         url = getBaseUrl().appendPath(fileName);
      }
      else
      {
         url = getBaseUrl().appendPath(target).appendPath(fileName);
      }

      // The PUT carries the listener so upload progress is reported while the file body is sent as
      // application/octet-stream from localPath.
      UploadRequest request = new UploadRequest(HttpMethod.PUT, url, listener);
      request.setContent(new FileContent("application/octet-stream", localPath));
      request.addHeader(HOST_HEADER, getAuthenticator().getHost());
      // Authorization runs after every header is set, so whatever the authenticator computes sees
      // the final request.
      getBaseAuthenticator().authorize(request);

      // A 409 is reported as a conflict with its own message key; any other failure goes through
      // checkResponse.
      checkUploadResponse(execute(request, cancelToken));

      // The returned id has no leading slash: at the root it is "a.txt", under "docs/" it is
      // "docs/a.txt". The parent id is folderId exactly as passed, and the size is the local
      // file's length.
      return StorageItem.createFile(folderId, (target.equals("/") ? "" : target + "/") + fileName, fileName, localFile.length());
   }

   /**
    * Checks upload response.
    * 
    * @throws StorageException
    *            if an error occurred during upload.
    */
   private void checkUploadResponse(HttpResponse response) throws StorageException
   {
      // A conflict gets the upload-specific message key together with the server's error text, if
      // its XML parses.
      if (response.getStatusCode() == HttpStatus.Conflict)
      {
         throw new StorageConflictException(response.getStatusCode(), extractErrorMessage(response), "MSG_FileToUploadAlreadyExists");
      }

      // Statuses other than 409 are mapped by the shared checker, which throws only on
      // unsuccessful codes.
      checkResponse(response);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String downloadFile(StorageItem item, ProgressListener<Long> listener, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // The item id is used directly as the object key in the path.
      HttpUrl2 url = getBaseUrl().appendPath(item.getId());
      // getDownloadPath decides where the body is written, and that same path is returned to the
      // caller.
      String localPath = getDownloadPath(item);
      DownloadRequest request = new DownloadRequest(url, localPath, listener);
      request.addHeader(HOST_HEADER, getAuthenticator().getHost());
      getBaseAuthenticator().authorize(request);

      // A 404 gets the download-specific message key before the general mapping runs.
      checkDownloadResponse(execute(request, cancelToken));

      return localPath;
   }

   /**
    * Checks download response.
    * 
    * @throws StorageException
    *            if an error occurred during download.
    */
   private void checkDownloadResponse(HttpResponse response) throws StorageException
   {
      if (response.getStatusCode() == HttpStatus.NotFound)
      {
         throw new StorageException(response.getStatusCode(), extractErrorMessage(response), "MSG_FileToDownloadNotFound");
      }

      // Every status other than 404 is left to the shared mapping.
      checkResponse(response);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean fileExists(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // A HEAD request fetches only headers, so existence is checked without transferring the
      // object.
      HttpUrl2 url = getBaseUrl().appendPath(id);
      HttpRequest request = new HttpRequest(HttpMethod.HEAD, url);
      request.addHeader(HOST_HEADER, getAuthenticator().getHost());
      getBaseAuthenticator().authorize(request);

      HttpResponse response = execute(request, cancelToken);

      // A missing key is an answer, not an error, so 404 returns false before checkResponse could
      // throw.
      if (response.getStatusCode() == HttpStatus.NotFound)
      {
         return false;
      }

      // Other failures such as 403 still throw, so a false result below only comes from a
      // successful response.
      checkResponse(response);

      // The key must not end in "/", so an existing folder key such as "docs/" yields false here;
      // success codes other than 200 also yield false.
      if (response.getStatusCode() == HttpStatus.OK && !id.endsWith("/"))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean folderExists(String id, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // Same HEAD request as fileExists; only the final test differs.
      HttpUrl2 url = getBaseUrl().appendPath(id);
      HttpRequest request = new HttpRequest(HttpMethod.HEAD, url);
      request.addHeader(HOST_HEADER, getAuthenticator().getHost());
      getBaseAuthenticator().authorize(request);

      HttpResponse response = execute(request, cancelToken);

      // A 404 means the folder key is absent, so false is returned without raising.
      if (response.getStatusCode() == HttpStatus.NotFound)
      {
         return false;
      }

      checkResponse(response);

      // True only for a 200 on a key ending in "/"; "docs" without the slash gives false even if
      // that object exists.
      if (response.getStatusCode() == HttpStatus.OK && id.endsWith("/"))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void copyFile(String ignored, String folderId, String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // The first argument is ignored; both flags are false, so any 404 or 409 uses the copy
      // message keys.
      copyFileInternal(folderId, itemId, false, false, cancelToken);
   }

   /**
    * Copies file internal.
    * 
    * @throws StorageException
    *            if an error occurred during copy.
    * @throws NetworkException
    *            if an error occurred during copy.
    * @throws CancelledException
    *            if an error occurred during copy.
    */
   private void copyFileInternal(String folderId, String itemId, boolean isMove, boolean isRename, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // The file name is the part after the last "/": "docs/a.txt" gives "a.txt". A key without
      // "/" makes lastIndexOf return -1, so the whole key is used.
      String fileName = itemId.substring(itemId.lastIndexOf("/") + 1, itemId.length());

      // folderId is joined without a separator, so it is expected to end in "/" or be "/":
      // "backup/" + "a.txt" becomes "/backup/a.txt", and "/" + "a.txt" is already "/a.txt".
      String target = folderId + fileName;
      if (!target.startsWith("/"))
      {
         target = "/" + target;
      }

      String source = itemId;
      if (!source.startsWith("/"))
      {
         source = "/" + source;
      }
      // The copy source names the bucket and then the key, for example "/b/docs/a.txt" for bucket
      // "b", and is URL-encoded before going into the header.
      source = NetworkUtil.encodeUrl("/" + getAuthenticator().getBucketName() + source);

      // A PUT with no body plus the copy-source header asks the server to copy the object, so no
      // data passes through the client.
      HttpUrl2 url = getBaseUrl().appendPath(target);
      HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
      request.addHeader(HOST_HEADER, getAuthenticator().getHost());
      request.addHeader(COPY_SOURCE_HEADER, source);
      getBaseAuthenticator().authorize(request);

      // The false argument selects the file wording of the not-found and already-exists messages.
      checkCopyResponse(execute(request, cancelToken), false, isMove, isRename);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void copyFolder(String ignored, String folderId, String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // The first argument is ignored, and with both flags false any errors use the copy message
      // keys.
      copyFolderInternal(folderId, itemId, false, false, cancelToken);
   }

   /**
    * Copies folder internal.
    * 
    * @throws StorageException
    *            if an error occurred during copy.
    * @throws NetworkException
    *            if an error occurred during copy.
    * @throws CancelledException
    *            if an error occurred during copy.
    */
   private void copyFolderInternal(String folderId, String itemId, boolean isMove, boolean isRename, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      try
      {
         // The trailing "/" is dropped to find the last segment, then added back: "docs/sub/"
         // gives "docs/sub" and then "sub/". An empty itemId makes substring throw
         // StringIndexOutOfBoundsException, which the catch below does not handle.
         String temp = itemId.substring(0, itemId.length() - 1);
         String folderName = temp.substring(temp.lastIndexOf("/") + 1, temp.length()) + "/";

         // As with files, folderId is concatenated directly: "backup/" + "sub/" becomes
         // "/backup/sub/".
         String target = folderId + folderName;
         if (!target.startsWith("/"))
         {
            target = "/" + target;
         }

         String source = itemId;
         if (!source.startsWith("/"))
         {
            source = "/" + source;
         }
         source = NetworkUtil.encodeUrl("/" + getAuthenticator().getBucketName() + source);

         HttpUrl2 url = getBaseUrl().appendPath(target);
         HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
         request.addHeader(HOST_HEADER, getAuthenticator().getHost());
         request.addHeader(COPY_SOURCE_HEADER, source);
         getBaseAuthenticator().authorize(request);

         // The folder's own marker object is copied first; if that PUT fails, no children are
         // copied.
         checkCopyResponse(execute(request, cancelToken), true, isMove, isRename);

         // blockingSingle waits for the one list listFiles emits. Subfolders recurse through the
         // public copyFolder and files go through copyFile, so nested failures use the copy
         // message keys even during a move or rename.
         for (StorageItem item : listFiles(itemId, cancelToken).blockingSingle())
         {
            if (item.isDirectory())
            {
               copyFolder(null, target, item.getId(), cancelToken);
            }
            else
            {
               copyFile(null, target, item.getId(), cancelToken);
            }
         }
      }
      catch (NoSuchElementException ex)
      {
         // blockingSingle throws NoSuchElementException if the listing completes without emitting;
         // the flags decide which not-found message key is reported.
         String message = null;
         if (isMove)
         {
            message = "MSG_FolderToMoveNotFound";
         }
         else if (isRename)
         {
            message = "MSG_FolderToRenameNotFound";
         }
         else
         {
            message = "MSG_FolderToCopyNotFound";
         }

         // No server text is available here, so the error details are null.
         throw new StorageException(HttpStatus.NotFound, null, message);
      }
   }

   /**
    * Checks copy response.
    * 
    * @throws StorageException
    *            if an error occurred during copy.
    */
   private void checkCopyResponse(HttpResponse response, boolean isFolder, boolean isMove, boolean isRename) throws StorageException
   {
      // Only 404 and 409 get operation-specific keys; every other status is passed on to
      // checkResponse.
      if (response.getStatusCode() == HttpStatus.NotFound || response.getStatusCode() == HttpStatus.Conflict)
      {
         if (response.getStatusCode() == HttpStatus.NotFound)
         {
            String message = null;
            // isMove is tested before isRename, so move wording wins if both are set; the shown
            // callers never set both.
            if (isMove)
            {
               message = isFolder ? "MSG_FolderToMoveNotFound" : "MSG_FileToMoveNotFound";
            }
            else if (isRename)
            {
               message = isFolder ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";
            }
            else
            {
               message = isFolder ? "MSG_FolderToCopyNotFound" : "MSG_FileToCopyNotFound";
            }

            // Not-found errors keep the server's message text if the XML body parses, otherwise
            // null.
            throw new StorageException(response.getStatusCode(), extractErrorMessage(response), message);
         }
         else
         {
            String message = null;
            if (isMove)
            {
               message = isFolder ? "MSG_MoveFolderAlreadyExists" : "MSG_MoveFileAlreadyExists";
            }
            else if (isRename)
            {
               message = isFolder ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists";
            }
            else
            {
               message = isFolder ? "MSG_CopyFolderAlreadyExists" : "MSG_CopyFileAlreadyExists";
            }

            // Conflicts are raised as StorageConflictException so callers can tell them apart from
            // other storage errors.
            throw new StorageConflictException(response.getStatusCode(), extractErrorMessage(response), message);
         }
      }

      checkResponse(response);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void moveFile(String ignored, String folderId, String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // The source is deleted only after the copy check passes, because any exception from the
      // copy stops the method first. If the delete then fails, the copy stays at the target.
      copyFileInternal(folderId, itemId, true, false, cancelToken);
      deleteFile(itemId, cancelToken);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void moveFolder(String ignored, String folderId, String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // The whole tree is copied before any of it is deleted, so a failure during the copy leaves
      // the source intact.
      copyFolderInternal(folderId, itemId, true, false, cancelToken);
      deleteFolder(itemId, cancelToken);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void renameFile(String id, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // The directory part is kept and only the last segment replaced: "docs/a.txt" with "b.txt"
      // becomes "docs/b.txt", then "/docs/b.txt".
      String target = id.substring(0, id.lastIndexOf("/") + 1) + newName;
      if (!target.startsWith("/"))
      {
         target = "/" + target;
      }
      String source = id;
      if (!source.startsWith("/"))
      {
         source = "/" + source;
      }
      // The copy source is "/" plus the bucket name plus the old key, URL-encoded, just as in the
      // copy methods.
      source = NetworkUtil.encodeUrl("/" + getAuthenticator().getBucketName() + source);

      HttpUrl2 url = getBaseUrl().appendPath(target);
      HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
      request.addHeader(HOST_HEADER, getAuthenticator().getHost());
      request.addHeader(COPY_SOURCE_HEADER, source);
      getBaseAuthenticator().authorize(request);

      // The copy is checked with rename wording before the original is deleted, so a failed copy
      // leaves the old file in place.
      checkRenameResponse(execute(request, cancelToken), false);

      deleteFile(id, cancelToken);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void renameFolder(String id, String newName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      try
      {
         // For "docs/sub/" renamed to "new", temp is "docs/sub", its parent part "docs/" gives
         // target "docs/new/", and then "/docs/new/".
         String temp = id.substring(0, id.length() - 1);
         String target = temp.substring(0, temp.lastIndexOf("/") + 1) + newName + "/";
         if (!target.startsWith("/"))
         {
            target = "/" + target;
         }
         String source = id;
         if (!source.startsWith("/"))
         {
            source = "/" + source;
         }
         source = NetworkUtil.encodeUrl("/" + getAuthenticator().getBucketName() + source);

         HttpUrl2 url = getBaseUrl().appendPath(target);
         HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
         request.addHeader(HOST_HEADER, getAuthenticator().getHost());
         request.addHeader(COPY_SOURCE_HEADER, source);
         getBaseAuthenticator().authorize(request);

         // The new folder marker is created before the children are copied under it.
         checkRenameResponse(execute(request, cancelToken), true);

         for (StorageItem item : listFiles(id, cancelToken).blockingSingle())
         {
            if (item.isDirectory())
            {
               // Children are copied with the rename flag, but deeper levels go through copyFolder
               // and copyFile, which use copy wording.
               copyFolderInternal(target, item.getId(), false, true, cancelToken);
            }
            else
            {
               copyFileInternal(target, item.getId(), false, true, cancelToken);
            }
         }

         // The old tree is removed only after every child copy has succeeded.
         deleteFolder(id, cancelToken);
      }
      catch (NoSuchElementException ex)
      {
         // An empty listing is reported as a missing folder to rename.
         throw new StorageException(HttpStatus.NotFound, null, "MSG_FolderToRenameNotFound");
      }
   }

   /**
    * Checks rename response.
    * 
    * @throws StorageException
    *            if an error occurred during rename.
    */
   private void checkRenameResponse(HttpResponse response, boolean isFolder) throws StorageException
   {
      // This mirrors checkCopyResponse with the rename flag fixed, choosing the message key only
      // by whether the item is a folder.
      if (response.getStatusCode() == HttpStatus.NotFound)
      {
         String message = isFolder ? "MSG_FolderToRenameNotFound" : "MSG_FileToRenameNotFound";

         throw new StorageException(response.getStatusCode(), extractErrorMessage(response), message);
      }
      else if (response.getStatusCode() == HttpStatus.Conflict)
      {
         String message = isFolder ? "MSG_RenameFolderAlreadyExists" : "MSG_RenameFileAlreadyExists";

         throw new StorageConflictException(response.getStatusCode(), extractErrorMessage(response), message);
      }

      checkResponse(response);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void deleteFile(String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // The false flag selects the file wording if the delete returns 404.
      deleteObject(itemId, cancelToken, false);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void deleteFolder(String itemId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      try
      {
         // Deletion is depth-first: each level is listed and emptied, subfolders recursively,
         // before the folder's own marker object is removed.
         for (StorageItem item : listFiles(itemId, cancelToken).blockingSingle())
         {
            if (item.isDirectory())
            {
               deleteFolder(item.getId(), cancelToken);
            }
            else
            {
               deleteFile(item.getId(), cancelToken);
            }
         }

         // The folder key itself, ending in "/", is deleted last; it is also the key that
         // listFiles skips when listing this folder.
         deleteObject(itemId, cancelToken, true);
      }
      catch (NoSuchElementException ex)
      {
         // A listing that completes without a list is reported as a missing folder to delete.
         throw new StorageException(HttpStatus.NotFound, null, "MSG_FolderToDeleteNotFound");
      }
   }

   /**
    * Deletes object.
    * 
    * @throws StorageException
    *            if an error occurred during delete.
    * @throws NetworkException
    *            if an error occurred during delete.
    * @throws CancelledException
    *            if an error occurred during delete.
    */
   private void deleteObject(String id, CancelToken cancelToken, boolean isFolder) throws StorageException, NetworkException, CancelledException
   {
      // A DELETE is sent to the object key; one request removes one object.
      HttpUrl2 url = getBaseUrl().appendPath(id);
      HttpRequest request = new HttpRequest(HttpMethod.DELETE, url);
      request.addHeader(HOST_HEADER, getAuthenticator().getHost());
      getBaseAuthenticator().authorize(request);

      checkDeleteResponse(execute(request, cancelToken), isFolder);
   }

   /**
    * Checks delete response.
    * 
    * @throws StorageException
    *            if an error occurred during delete.
    */
   private void checkDeleteResponse(HttpResponse response, boolean isFolder) throws StorageException
   {
      // Only 404 gets a specific key here, and the folder flag picks between folder and file
      // wording.
      if (response.getStatusCode() == HttpStatus.NotFound)
      {
         String message = isFolder ? "MSG_FolderToDeleteNotFound" : "MSG_FileToDeleteNotFound";

         throw new StorageException(response.getStatusCode(), extractErrorMessage(response), message);
      }

      checkResponse(response);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setCapabilities(String itemId, EnumSet<Permission> permissions) throws StorageException, NetworkException, CancelledException
   {
      // Only a set that contains PublicRead sends a request.
      if (permissions.contains(Permission.PublicRead))
      {
         // The acl parameter is added with a null value, addressing the object's ACL instead of
         // its content.
         HttpUrl2 url = getBaseUrl().appendPath(itemId).addQueryParameter("acl", null);
         HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
         request.addHeader(HOST_HEADER, getAuthenticator().getHost());
         // The canned ACL value "public-read" in the header sets the permission without a request
         // body.
         request.addHeader(ACL_HEADER, "public-read");
         getBaseAuthenticator().authorize(request);

         // A new CancelToken is created because this method receives none.
         checkResponse(execute(request, new CancelToken()));
      }
      else
      {
         throw new RuntimeException();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public EnumSet<Permission> getCapabilities(String id)
   {
      // A fixed set is returned for every id, without any request to the server.
      return EnumSet.of(Permission.None);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String createFolder(String folderId, String folderName, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      String target = folderId;
      // As in uploads, a trailing "/" is stripped from any folder except the root before the path
      // is joined.
      if (!folderId.equals("/") && folderId.endsWith("/"))
      {
         target = target.substring(0, target.length() - 1);
      }

      String name = folderName;
      // The name is forced to end in "/", because folder keys in this class end that way.
      if (!name.endsWith("/"))
      {
         name = name + "/";
      }

      // The empty PUT creates a zero-length marker object; folderId "docs/" with name "new" writes
      // the key "docs/new/".
      HttpUrl2 url = getBaseUrl().appendPath(target).appendPath(name);
      HttpRequest request = new HttpRequest(HttpMethod.PUT, url);
      request.addHeader(HOST_HEADER, getAuthenticator().getHost());
      getBaseAuthenticator().authorize(request);

      checkCreateFolderResponse(execute(request, cancelToken));

      // The returned id is folderId plus the name without its slash: "docs/" and "new/" give
      // "docs/new".
      return folderId + name.substring(0, name.length() - 1);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String createFile(String parentId, String name, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      throw new RuntimeException();
   }

   /**
    * Checks create folder response.
    * 
    * @throws StorageException
    *            if an error occurred during folder create.
    */
   private void checkCreateFolderResponse(HttpResponse response) throws StorageException
   {
      // An existing folder gives a conflict with a create-specific key; other failures use the
      // shared mapping.
      if (response.getStatusCode() == HttpStatus.Conflict)
      {
         throw new StorageConflictException(response.getStatusCode(), extractErrorMessage(response), "MSG_FolderToCreateAlreadyExists");
      }
      else
      {
         checkResponse(response);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Observable<List<StorageItem>> listFiles(String id, CancelToken cancelToken)
   {
      // The requests run when the Observable is subscribed, on the subscribing thread, and end in
      // exactly one list, or in an error.
      return Observable.create(emitter ->
      {
         try
         {
            // Items from every page are gathered into one list and emitted together.
            List<StorageItem> items = new ArrayList<>();
            // the server returns one page at a time: the following page starts after its NextMarker
            String marker = null;
            ListBucketResult result;
            do
            {
               // The "/" delimiter makes the server return only direct children as contents and
               // group deeper keys into common prefixes.
               HttpUrl2 url = getBaseUrl().addQueryParameter("delimiter", "/");
               // An empty or "/" id lists the bucket's top level, so no prefix is sent.
               if (!"".equals(id) && !"/".equals(id))
               {
                  url.addQueryParameter("prefix", id);
               }
               if (marker != null)
               {
                  url.addQueryParameter("marker", marker);
               }

               HttpRequest request = new HttpRequest(HttpMethod.GET, url);
               request.addHeader(HOST_HEADER, getAuthenticator().getHost());
               getBaseAuthenticator().authorize(request);

               // A non-success status throws from checkResponse and reaches onError through the
               // catch below.
               HttpResponse response = execute(request, cancelToken);
               checkResponse(response);

               String body = ((ResponseBody) response.getBody()).getString();
               // The response body is XML and is read with the XML reader into the listing model.
               result = JsonMapper.xmlReader.read(body, ListBucketResult.class);

               if (result != null && result.getContents() != null && !result.getContents().isEmpty())
               {
                  for (ObjectEntry entry : result.getContents())
                  {
                     // Cancellation is checked for each entry, so a long page can be stopped part
                     // way.
                     cancelToken.throwIfCancelled();

                     // The folder's own marker object, whose key equals the prefix, such as
                     // "docs/" when listing "docs/", is not reported as its own child.
                     if (!entry.getKey().equals(id))
                     {
                        cancelToken.throwIfCancelled();

                        // parseDate returns null on a missing or malformed date, so the item may
                        // carry no modification time.
                        Date lastModified = parseDate(entry.getLastModified());
                        String key = entry.getKey();
                        String name = entry.getKey();
                        if (name.contains("/"))
                        {
                           name = name.substring(name.lastIndexOf("/") + 1);
                        }

                        // A size that is not a number throws NumberFormatException, which ends the
                        // listing through onError.
                        long size = Long.parseLong(entry.getSize());

                        // an empty object without a file extension is treated as a folder
                        boolean isFolder = size == 0L && !name.contains(".");
                        // For example, "docs/build" with size 0 becomes folder key "docs/build/",
                        // while "docs/empty.txt" with size 0 stays a file because its name has a
                        // dot.
                        if (isFolder && !key.endsWith("/"))
                        {
                           key = key + "/";
                        }

                        if (isFolder)
                        {
                           items.add(StorageItem.createFolder(id, key, name).withLastModified(lastModified));
                           // Folder entries stop here so they are not added a second time as
                           // files.
                           continue;
                        }

                        items.add(StorageItem.createFile(id, key, name, size).withLastModified(lastModified));
                     }
                  }
               }

               if (result != null && result.getCommonPrefixes() != null && !result.getCommonPrefixes().isEmpty())
               {
                  for (CommonPrefix commonPrefix : result.getCommonPrefixes())
                  {
                     cancelToken.throwIfCancelled();

                     String prefix = commonPrefix.getPrefix();
                     // Common prefixes end with the delimiter, so "docs/sub/" gives "docs/sub" and
                     // then the name "sub".
                     String name = prefix.substring(0, prefix.lastIndexOf("/"));
                     if (name.contains("/"))
                     {
                        name = name.substring(name.lastIndexOf("/") + 1);
                     }

                     // Prefix folders keep the server's prefix as their id, trailing "/" included,
                     // and have no modification time.
                     items.add(StorageItem.createFolder(id, prefix, name));
                  }
               }
               // Another page is requested only when the result is truncated and carries a
               // NextMarker; otherwise the loop ends.
               marker = result != null && result.isTruncated() ? result.getNextMarker() : null;
            }
            while (marker != null);

            // The single emission comes after the last page, so subscribers never see partial
            // results.
            emitter.onNext(items);
            emitter.onComplete();
         }
         catch (CancelledException e)
         {
            // a cancelled listing ends with an error
            emitter.onError(e);
         }
         catch (Exception e)
         {
            // Storage, network and parsing failures all end the stream here; blockingSingle
            // callers get them thrown back.
            emitter.onError(e);
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public AccountInfo getClient(CancelToken cancelToken) throws StorageException, NetworkException, CancelledException
   {
      // No request is made: the id and name come from the authenticator's account id and bucket
      // name.
      AccountInfo accountInfo = new AccountInfo();
      accountInfo.setId(getAuthenticator().getAccountId());
      accountInfo.setName(getAuthenticator().getBucketName());
      // -1 is used for both total and used space, since no quota data is requested.
      accountInfo.setTotalSpace(-1L);
      accountInfo.setUsedSpace(-1L);
      Logger.getInstance().debug("amazon-s3-storage-operator get-account-info", accountInfo.toString(), new Object[0]);

      return accountInfo;
   }

   /**
    * Parses {@link String} to {@link Date}.
    * 
    * @param dateTimeString
    *           {@link String} to parse.
    * @return The corresponding {@link Date}.
    */
   final Date parseDate(String dateTimeString)
   {
      Date date = null;

      if (dateTimeString != null)
      {
         try
         {
            // SimpleDateFormat is not thread-safe, so every parse on the shared instance is made
            // under its lock.
            synchronized (DATE_FORMAT)
            {
               // The pattern treats 'Z' as a literal, so the text is read in the JVM's default
               // time zone before getTimeOffset() is added.
               date = DATE_FORMAT.parse(dateTimeString);
            }
            date = new Date(date.getTime() + getTimeOffset());
         }
         catch (Exception e)
         {
            // Any parse failure is logged and null is returned instead of being thrown.
            Logger.getInstance().error("amazon-s3-storage-operator parse-date", e);
         }
      }

      return date;
   }

   /**
    * Checks the response and throws a {@link StorageException} if the response
    * indicates an error.
    * 
    * @param response
    *           The {@link HttpResponse} to check.
    * @throws StorageException
    *            if an error occurred.
    */
   private void checkResponse(HttpResponse response) throws StorageException
   {
      // Successful statuses pass silently; everything else ends in a StorageException.
      if (!response.getStatusCode().isSuccessful())
      {
         String errorDetails = null;
         String body = null;
         String errorCode = null;

         try
         {
            // The body is parsed as an S3 XML error to get its message and code; if parsing fails,
            // both stay null and only the status is mapped.
            body = ((ResponseBody) response.getBody()).getString();
            ErrorResponse errorResponse = JsonMapper.xmlReader.read(body, ErrorResponse.class);
            errorDetails = errorResponse.getMessage();
            errorCode = errorResponse.getCode();
         }
         catch (JsonException e)
         {
            Logger.getInstance().error("amazon-s3-storage-operator handle-general-error", e);
         }

         String message = null;
         switch (response.getStatusCode())
         {
            case BadRequest:
               message = "MSG_BadRequest";
               // A 400 whose error code is "EntityTooLarge" gets a file-size message instead of
               // the generic bad-request key.
               if ("EntityTooLarge".equals(errorCode))
               {
                  message = "MSG_FileTooLarge";
               }
               break;
            case Forbidden:
               message = "MSG_Forbidden";
               break;
            case NotFound:
               message = "MSG_NotFound";
               break;
            case Conflict:
               message = "MSG_Conflict";
               break;
            case InternalServerError:
               message = "MSG_NoConnectionToProvider";
               break;
            case ServiceUnavailable:
               message = "MSG_TooManyRequests";
               break;
            // Statuses not listed leave the message key null, but the exception is still thrown.
            default:
               break;
         }

         throw new StorageException(response.getStatusCode(), errorDetails, message);
      }
   }

   /**
    * Extracts error message from response body.
    * 
    * @param response
    *           The {@link HttpResponse} with error message in body.
    * @return An errorMessage if available or <code>null</code>.
    */
   private String extractErrorMessage(HttpResponse response)
   {
      try
      {
         // The body is read as a string and parsed as an S3 XML error document.
         String body = ((ResponseBody) response.getBody()).getString();
         ErrorResponse errorResponse = JsonMapper.xmlReader.read(body, ErrorResponse.class);

         return errorResponse.getMessage();
      }
      catch (JsonException e)
      {
         Logger.getInstance().error("amazon-s3-storage-operator parse-error-message", e);
      }

      // Reached only when parsing fails; callers then build their exception with null details.
      return null;
   }
}
