/*
 * Implements cloud storage operations against a REST drive API: each operation builds a URL from
 * baseUrl plus a drive id and an item id, authenticates the request through the typed
 * authenticator, sends it through fetchWithRetry and reads the JSON body into model objects. Ids
 * handed to callers may combine a drive id and an item id joined by ID_SEPARATOR, so joinIds,
 * extractDriveId and extractItemId must stay in agreement; an id without the separator falls back
 * to the authenticator's drive. Uploads run through an upload session sent in fixed-size ranges,
 * copies are polled until the server stops answering Accepted, and listings follow next links page
 * by page. One SimpleDateFormat is shared by the date parsing code and guarded by synchronizing on
 * it.
 */
package com.zenrodor.java.f.onedrive;

import com.zenrodor.java.cloud.AccountInfo;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.exception.ConflictException;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.storage.exception.TokenExpiredException;
import com.zenrodor.java.cloud.provider.AuthRetryProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error.Callback2;
import com.zenrodor.java.f.e.l.model.DriveItem;
import com.zenrodor.java.f.e.l.model.Drive;
import com.zenrodor.java.cloud.storages.onedrive.model.ItemPage;
import com.zenrodor.java.f.e.l.model.UploadSession;
import com.zenrodor.java.cloud.storages.onedrive.model.UploadStatus;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.DownloadRequest;
import com.zenrodor.java.network.ProgressRequest;
import com.zenrodor.java.network.content.ByteArrayContent;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.storage.model.Permission;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.support.StringUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * storage operator for OneDrive
 */
public class OneDriveStorageOperator extends AuthRetryProvider {

    /**
	 * patterns for possible date formats
	 */
   private static final String[] DATE_PATTERNS = new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SS'Z'", "yyyy-MM-dd'T'HH:mm:ss.S'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};

    /**
     * drive item id separator
     */
    private static final String ID_SEPARATOR = "**ONEDRIVE:ID:SEPARATOR**";

    /**
     * base url
     */
    @JsonProperty(value = "baseUrl")
    private String baseUrl;

    /**
     * @return url builder with base url as start
     */
    protected UrlBuilder buildBaseUrl() {
        // Nearly every endpoint in this class starts from this builder; the exceptions are the
        // upload session URL, the copy status Location and listing next links, which are parsed
        // from server responses instead.
        return UrlBuilder.parse(this.baseUrl);
    }

    /**
     * @return drive id of the given authenticator
     */
    private String getDriveId() {
       // The constructor only accepts an AbstractOneDriveAuthenticator, and this cast relies on
       // that; its driveId is the default drive for any id that carries no drive part.
       return ((AbstractOneDriveAuthenticator) this.getTypedAuthenticator()).driveId;
    }

    /**
     * @param id combines drive id and item id
     * @return drive id
     */
    protected String extractDriveId(String id) {
       // A plain id belongs to the authenticator's own drive: "abc" yields the default drive id,
       // while "d1" + ID_SEPARATOR + "abc" yields "d1".
       if (!id.contains(ID_SEPARATOR)) {
          return this.getDriveId();
       }

       // indexOf finds the first separator, so everything before it is the drive id and a drive id
       // must not itself contain ID_SEPARATOR.
       return id.substring(0, id.indexOf(ID_SEPARATOR));
    }

    /**
     * @param id combines drive id and itemId
     * @return item id
     */
    protected String extractItemId(String id) {
       // Without a separator the whole string is the item id, matching the default-drive fallback
       // in extractDriveId.
       if (!id.contains(ID_SEPARATOR)) {
          return id;
       }

       // Skips the separator by its length: "d1" + ID_SEPARATOR + "abc" yields "abc".
       return id.substring(id.indexOf(ID_SEPARATOR) + ID_SEPARATOR.length());
    }

    /**
     * @param driveId drive id
     * @param itemId item id
     * @return combined ids
     */
    protected String joinIds(String driveId, String itemId) {
       // Inverse of the two extract methods: joinIds("d1", "abc") splits back into "d1" and "abc".
       return driveId + ID_SEPARATOR + itemId;
    }

    /**
     * capabilities
     */
    private EnumSet<Capability> capabilities = EnumSet.of(
          Capability.CHECK_ONLINE_CONNECTED,
          Capability.RENAME_FOLDER,
          Capability.RENAME_FILE,
          Capability.COPY_FOLDER,
          Capability.COPY_FILE,
          Capability.MOVE_FOLDER,
          Capability.MOVE_FILE);

    /**
     * @param authenticator OneDrive authenticator
     * @param baseUrl base url of the API
     */
    @JsonCreator
    public OneDriveStorageOperator(@JsonProperty(value = "authenticator") final AbstractOneDriveAuthenticator authenticator,
                                   @JsonProperty(value = "baseUrl") final String baseUrl) {
        super(authenticator);

        this.baseUrl = baseUrl;

        // The formatter is created without a pattern; each parse first applies one of
        // DATE_PATTERNS. US symbols keep parsing independent of the default locale.
        this.dateFormatter = new SimpleDateFormat();
        this.dateFormatter.setDateFormatSymbols(DateFormatSymbols.getInstance(Locale.US));
    }

    /**
     * date formatter
     */
    @JsonIgnore
    private SimpleDateFormat dateFormatter;

	@Override
	public String getRootId() {
		// The item segment "root" addresses the drive's root folder and is joined with the default
		// drive id; copyFile and moveFile compare against this exact value and look up the root's
		// real item id when they see it.
		return this.joinIds(this.getDriveId(), "root");
	}

	@Override
	public String getRootName() {
		return "OneDrive";
	}

	@Override
	public boolean supports(Capability type) {
		// Answers from the fixed capabilities set, which nothing in this class changes after
		// construction.
		return this.capabilities.contains(type);
	}

	/**
	 * Uploads a local file into parentId in three phases: create an upload session named after the
	 * file, PUT the file in ranges to the session URL, then turn the completion response into a
	 * CloudItem. Progress reports absolute byte positions within the file. On cancellation the
	 * session is deleted before the CancelledException is rethrown; JSON parse failures become
	 * CloudStorageException.
	 */
	@Override
	public CloudItem uploadFile(String ignore, String parentId, String file, final Callback2<Long> progress, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		try {
        // Only the last path element of the local file becomes the remote name.
        File f = new File(file);
        String fileName = f.getName();

		  // create upload session
		  UrlBuilder builder = this.buildBaseUrl()
                .addPathSegment("drives")
                .addPathSegment(this.extractDriveId(parentId))
                .addPathSegment("items")
                .addPathSegment(this.extractItemId(parentId) + ":")
                .addPathSegment(fileName + ":")
                .addPathSegment("upload.createSession");
		  // The path ends in items/{itemId}:/{name}:/upload.createSession, addressing the new
		  // child by name under the parent; the colons are appended to the segments themselves.
		  Request sessionRequest = new Request(HttpMethod.POST, builder);
		  this.getTypedAuthenticator().authenticate(sessionRequest);
		  HttpExchange response = this.fetchWithRetry(sessionRequest, cancellationToken);
		  String content = ((StringContent) response.getContent()).getContentString();

		  UploadSession session = Parsers.json.read(content, UploadSession.class);
		  // Chunk PUTs go to the session's own upload URL, not to baseUrl.
		  UrlBuilder uploadUrl = UrlBuilder.parse(session.getUploadUrl());

		  // Declared outside the inner try so the finally block can close it on every path out of
		  // the loop.
		  InputStream stream = null;
		  try {
	        // send data chunks
		     final int chunkSize = 4 * 1024 * 1024;
	        // chunkSize is 4 * 1024 * 1024 = 4,194,304 bytes; offset is the next byte to send and
	        // can be moved by the server's reply.
	        long offset = 0;
	        long size = f.length();
	        stream = new FileInputStream(f);
	        DriveItem result = null;
	        // Cleared only when the server returns the finished item; the loop also stops once
	        // offset reaches size.
	        boolean continueExecution = true;

           while (offset < size && continueExecution) {
              // The last chunk shrinks to what remains: a 10,000,000-byte file goes out as
              // 4,194,304, 4,194,304 and 1,611,392 bytes.
              int fileChunkSize = (int) Math.min(chunkSize, size - offset);
              // A final copy of this chunk's start, so the anonymous callback can add it to its
              // per-chunk count even though offset changes afterwards.
              final long rangeStart = offset;

              ProgressRequest transfer = new ProgressRequest(HttpMethod.PUT, uploadUrl, new Callback2<Long>() {
                 @Override
                 public void onCompleted(Long bytesTransferred) {
                    this.reportProgress(bytesTransferred);
                 }

                 private void reportProgress(Long uploadedBytes) {
                    if(progress != null) {
                       // Turns the chunk-relative count into a file-wide one: 1,000 bytes into the
                       // second chunk reports 4,195,304.
                       progress.onCompleted(rangeStart + uploadedBytes);
                    }
                 }
              });
              // The range end is inclusive: the first chunk of a 10,000,000-byte file sends "bytes
              // 0-4194303/10000000".
              transfer.addHeader("Content-Range", "bytes " + offset + "-" + (offset + fileChunkSize - 1) + "/" + size);

              // read data
              this.getTypedAuthenticator().authenticate(transfer);
              // The buffer is sized exactly to this chunk, so only a read that fills it passes the
              // check below.
              byte[] content2 = new byte[fileChunkSize];
              int chunkSize2 = stream.read(content2);
              // A single read that returns fewer bytes than asked, or -1 at end of stream, aborts
              // the upload here rather than sending a partly filled buffer.
              if (chunkSize2 < content2.length) {
                 throw new CloudStorageException();
              }
              transfer.setContent(new ByteArrayContent(content2));
              response = this.fetchWithRetry(transfer, cancellationToken);

              // evaluate chunk response
              content = ((StringContent) response.getContent()).getContentString();
              content = content.trim();

              // Every chunk reply is read as an UploadStatus first; only a 200 or 201 reply is
              // read again below as a DriveItem.
              UploadStatus uploadInformation = Parsers.json.read(content, UploadStatus.class);

              // continue processing
              if (uploadInformation.hasError()) {
                 throw new CloudStorageException();
              } else if (response.getStatusCode() == HttpStatus.Accepted) {
                 // A 202 means more bytes are expected. A non-negative offset from the reply wins
                 // and the file channel is moved there, so the next chunk starts where the server
                 // says; otherwise offset advances by the chunk just sent.
                 if (uploadInformation.getOffset() >= 0) {
                    offset = uploadInformation.getOffset();
                    ((FileInputStream) stream).getChannel().position(offset);
                 } else {
                    offset += fileChunkSize;
                 }
              } else if (response.getStatusCode() == HttpStatus.OK || response.getStatusCode() == HttpStatus.Created) {
                 content = ((StringContent) response.getContent()).getContentString();
                 result = Parsers.json.read(content, DriveItem.class);
                 // Completion is signalled by 200 or 201 carrying the created item in the body.
                 continueExecution = false;
              }
           }

           // finish
           if (result == null) {
              // Reached when the loop ended without a completion reply; a zero-byte file never
              // enters the loop and also ends here.
              throw new CloudStorageException();
           }

           // The returned id is the bare item id from the reply, without a drive part, so later
           // calls resolve it against the default drive.
           return new CloudItem(parentId, result.getId(), fileName, false);
		  } catch (IOException e) {
			  Logger.getStorages().errorWithThrowable("one-drive-storage-operator upload-file", e);
			  // I/O failures, including moving the channel position, are logged and reported as a
			  // generic CloudStorageException.
			  throw new CloudStorageException();
		  } catch (CancelledException cancelled) {
           // cancel the upload session
           Request deleteSessionRequest = new Request(HttpMethod.DELETE, uploadUrl);
           // The delete uses a fresh CancellationToken so this cleanup request is not stopped by
           // the caller's token that just raised the cancellation.
           this.getTypedAuthenticator().authenticate(deleteSessionRequest);
           HttpExchange deleteResponse = this.fetchWithRetry(deleteSessionRequest, new CancellationToken());

           // Only 204 No Content counts as a successful delete; any other status replaces the
           // cancellation with a CloudStorageException.
           if (deleteResponse.getStatusCode() != HttpStatus.NoContent) {
              throw new CloudStorageException();
           }

           // The original CancelledException propagates once the session has been deleted.
           throw cancelled;
		  } finally {
            if(stream != null) {
                try {
                    // Close failures are only logged, so they never replace the method's result or
                    // exception.
                    stream.close();
                } catch (IOException ex) {
                    Logger.getStorages().warnWithThrowable("one-drive-storage-operator upload-file", ex);
                }
            }
        }
        } catch (ParserException e) {
            // Parse failures of the session, status or item JSON all end here.
            Logger.getStorages().errorWithThrowable("one-drive-storage-operator upload-file", e);
            throw new CloudStorageException();
        }
	}

	/**
	 * Downloads an item's content to the local path returned by encodeId. The DownloadRequest is
	 * given that path and the progress callback; the response itself is not inspected and the path
	 * is returned.
	 */
	@Override
	public String download(CloudItem item, final Callback2<Long> progress, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		String file = this.encodeId(item);
      UrlBuilder builder = this.buildBaseUrl()
                               .addPathSegment("drives")
                               .addPathSegment(this.extractDriveId(item.getId()))
                               .addPathSegment("items")
                               .addPathSegment(this.extractItemId(item.getId()))
                               .addPathSegment("content");
      DownloadRequest request = new DownloadRequest(builder, file, progress);
      this.getTypedAuthenticator().authenticate(request);
      this.fetchWithRetry(request, cancellationToken);
      return file;
	}

	/**
	 * An item counts as a file only when the response has a file facet and no folder facet; a
	 * missing item yields false.
	 */
	@Override
	public boolean fileExists(String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
      try {
            DriveItem item = this.fetchItem(id, cancellationToken);
            return item.getFile() != null && item.getFolder() == null;
      } catch (NotExistException ex) {
         return false;
      } catch (ParserException e) {
            return true;
        }
	}

	/**
	 * Mirror of fileExists with the facets swapped: folder facet present and file facet absent.
	 */
	@Override
	public boolean folderExists(String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            DriveItem item = this.fetchItem(id, cancellationToken);
            return item.getFile() == null && item.getFolder() != null;
        } catch (NotExistException ex) {
            return false;
        } catch (ParserException e) {
            throw new CloudStorageException();
        }
	}

	/**
	 * Starts a server-side asynchronous copy and blocks until it is no longer reported as in
	 * progress. The request targets destinationId's action.copy endpoint, and the body's
	 * parentReference carries sourceId's drive id and item id.
	 */
	@Override
	public void copyFile(String ignore, String sourceId, String destinationId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
      UrlBuilder builder = this.buildBaseUrl()
                               .addPathSegment("drives")
                               .addPathSegment(this.extractDriveId(destinationId))
                               .addPathSegment("items")
                               .addPathSegment(this.extractItemId(destinationId))
                               .addPathSegment("action.copy");
      Request request = new Request(HttpMethod.POST, builder);

      this.getTypedAuthenticator().authenticate(request);
      request.addHeader("Content-Type", "application/json");
      // respond-async asks the server to answer 202 with a Location header pointing at a status
      // monitor, which the loop below polls.
      request.addHeader("Prefer", "respond-async");

      String itemId = this.extractItemId(sourceId);
      // Only the exact value from getRootId triggers the lookup; a root id joined with another
      // drive keeps the literal item id.
      if(sourceId.equals(this.getRootId())) {
         try {
            // the root id is a placeholder -> fetch the real item id
            itemId = this.fetchItem(sourceId, cancellationToken).getId();
         } catch (ParserException ex) {
            throw new CloudStorageException();
         }
      }

      // Both values are escaped because the JSON body is built by string concatenation.
      request.setContent(new StringContent("{ \"parentReference\": { \"driveId\": \"" + escapeJson(this.extractDriveId(sourceId)) + "\", \"id\": \"" + escapeJson(itemId) + "\" } }"));
      HttpExchange response = this.fetchWithRetry(request, cancellationToken);
      String location = response.getHeaders().get("Location");

      // poll for status
      builder = UrlBuilder.parse(location);
      // The status request is authenticated once and reused for every poll.
      request = new Request(HttpMethod.GET, builder);
      this.getTypedAuthenticator().authenticate(request);
      long timestamp = System.currentTimeMillis();
      // Polling gives up 60 * 1000 = 60,000 ms after this point; with the one-second sleep that is
      // at most about 60 polls, fewer if requests are slow.
      long timeoutInMs = 60 * 1000;

      // Sleeps before each poll, so even a finished copy costs at least one second; the loop runs
      // while the monitor answers 202 Accepted, and any other status ends it.
      do {
         // check for timeout
         if (timestamp + timeoutInMs < System.currentTimeMillis()) {
            throw new CloudStorageException();
         }

         try {
            Thread.sleep(1 * 1000);
         } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into a storage error,
            // so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new CloudStorageException();
         }

         response = this.fetchWithRetry(request, cancellationToken);

      } while (response.getStatusCode().equals(HttpStatus.Accepted));
	}

	@Override
	public void copyFolder(String ignore, String sourceId, String destinationId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// Folders are copied through the same endpoint as files.
		this.copyFile(ignore, sourceId, destinationId, cancellationToken);
	}

	/**
	 * Moves by PATCHing the item named by id with a parentReference built from sourceId's drive id
	 * and item id; as in copyFile, the root id is first resolved to its real item id.
	 */
	@Override
	public void moveFile(String ignore, String sourceId, String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		UrlBuilder builder = this.buildBaseUrl()
                                     .addPathSegment("drives")
                                     .addPathSegment(this.extractDriveId(id))
                                     .addPathSegment("items")
                                     .addPathSegment(this.extractItemId(id));
		Request request = new Request(HttpMethod.PATCH, builder);

		this.getTypedAuthenticator().authenticate(request);
		request.addHeader("Content-Type", "application/json");


		String itemId = this.extractItemId(sourceId);
		if(sourceId.equals(this.getRootId())) {
			try {
				// the root id is a placeholder -> fetch the real item id
				itemId = this.fetchItem(sourceId, cancellationToken).getId();
			} catch (ParserException ex) {
				throw new CloudStorageException();
			}
		}

		request.setContent(new StringContent("{ \"parentReference\": { \"driveId\": \"" + escapeJson(this.extractDriveId(sourceId)) + "\", \"id\": \"" + escapeJson(itemId) + "\"} }"));

      try {
         this.fetchWithRetry(request, cancellationToken);
      } catch (ConflictException e) {
         throw e;
      }
	}

	@Override
	public void moveFolder(String ignore, String sourceId, String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// Folders are moved exactly like files.
		this.moveFile(ignore, sourceId, id, cancellationToken);
	}

	/**
	 * Renaming is a PATCH that sends only the new name, escaped before it is placed in the JSON
	 * body.
	 */
	@Override
	public void renameFile(String id, String fileName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
      UrlBuilder builder = this.buildBaseUrl()
                                     .addPathSegment("drives")
                                     .addPathSegment(this.extractDriveId(id))
                                     .addPathSegment("items")
                                     .addPathSegment(this.extractItemId(id));
		Request request = new Request(HttpMethod.PATCH, builder);

		this.getTypedAuthenticator().authenticate(request);
		request.addHeader("Content-Type", "application/json");
		request.setContent(new StringContent("{ \"name\":\"" + escapeJson(fileName) + "\"}"));

		this.fetchWithRetry(request, cancellationToken);
	}

	@Override
	public void renameFolder(String id, String fileName, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// Folders are renamed exactly like files.
		this.renameFile(id, fileName, cancellationToken);
	}

	/**
	 * A plain DELETE on the item; the response is not read, so the call succeeds whenever
	 * fetchWithRetry returns without throwing.
	 */
	@Override
	public void deleteFile(String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
      UrlBuilder builder = this.buildBaseUrl()
                                     .addPathSegment("drives")
                                     .addPathSegment(this.extractDriveId(id))
                                     .addPathSegment("items")
                                     .addPathSegment(this.extractItemId(id));
		Request request = new Request(HttpMethod.DELETE, builder);

		this.getTypedAuthenticator().authenticate(request);

		this.fetchWithRetry(request, cancellationToken);
	}

	@Override
	public void deleteFolder(String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		// Folders are deleted exactly like files.
		this.deleteFile(id, cancellationToken);
	}

	@Override
	public void setFlags(String id, EnumSet<Permission> flags) throws CloudStorageException, CancelledException {
		throw new RuntimeException();
	}

	@Override
	public EnumSet<Permission> getFlags(String id) {
		// Reports None for every id; the id is not consulted.
		return EnumSet.of(Permission.None);
	}

	/**
	 * Creates a child folder by POSTing a name and an empty folder facet to the parent's children
	 * collection. The new id is joined with the parent's drive id, so it can be passed straight
	 * back into the other methods of this class.
	 */
	@Override
	public String createFolder(String id, String name, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		try {
			UrlBuilder builder = this.buildBaseUrl()
                    .addPathSegment("drives")
                    .addPathSegment(this.extractDriveId(id))
                    .addPathSegment("items")
                    .addPathSegment(this.extractItemId(id))
                    .addPathSegment("children");
			Request request = new Request(HttpMethod.POST, builder);
			this.getTypedAuthenticator().authenticate(request);
			request.addHeader("Content-Type", "application/json");
			request.setContent(new StringContent("{\"name\": \"" + escapeJson(name) + "\", \"folder\": { } }"));
			HttpExchange response = this.fetchWithRetry(request, cancellationToken);
			String content = ((StringContent) response.getContent()).getContentString();
			DriveItem result = Parsers.json.read(content, DriveItem.class);

			return this.joinIds(this.extractDriveId(id), result.getId());
		} catch (ParserException e) {
			throw new CloudStorageException();
		}
	}

	@Override
	public String createFile(String ignore, String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
		throw new RuntimeException();
	}

    /**
     * Collects all children of a folder across pages: the first request goes to the children
     * endpoint and later ones follow the page's nextLink as an absolute URL. Entries that
     * createFileEntry rejects are dropped, and cancellation is checked before each entry is
     * converted.
     */
    @Override
    public List<CloudItem> listChildren(String id, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            List<CloudItem> items = new ArrayList<CloudItem>();
            ItemPage itemPage = null;
            do {
                UrlBuilder builder = null;
                // The first iteration, and any page whose nextLink is empty, builds the children
                // URL from id.
                if (itemPage == null || StringUtils.isNullOrEmpty(itemPage.getNextLink())) {
                    builder = this.buildBaseUrl()
                            .addPathSegment("drives")
                            .addPathSegment(this.extractDriveId(id))
                            .addPathSegment("items")
                            .addPathSegment(this.extractItemId(id))
                            .addPathSegment("children");
                } else {
                    builder = UrlBuilder.parse(itemPage.getNextLink());
                }
                Request request = new Request(HttpMethod.GET, builder);
                this.getTypedAuthenticator().authenticate(request);
                HttpExchange response = this.fetchWithRetry(request, cancellationToken);
                String content = ((StringContent) response.getContent()).getContentString();

                itemPage = Parsers.json.read(content, ItemPage.class);
                for (DriveItem entry : itemPage.getValue()) {
                    cancellationToken.throwIfCancelled();

                    // Children get id as their parent, keeping the caller's combined form.
                    CloudItem child = this.createFileEntry(entry, id);
                    if (child != null) {
                        items.add(child);
                    }
                }

            } while (itemPage.getNextLink() != null);

            return items;
        } catch (ParserException e) {
            throw new CloudStorageException();
        }
   }

    /**
     * @param entry drive item to convert
     * @param parentId id of the parent folder
     * @return cloud item on success, otherwise null
     */
    protected CloudItem createFileEntry(DriveItem entry, String parentId) {
        // Items shared from another drive carry a remoteItem; its facets, size, drive and id
        // describe the target and take precedence below.
        boolean isRemote = entry.getRemoteItem() != null;

        // A folder when the item itself has a folder facet and no file facet, or, for remote
        // items, when the remote item does; a shared folder whose folder facet sits only on
        // remoteItem still counts as a folder.
        boolean isFolder = (entry.getFolder() != null && entry.getFile() == null) ||
                           (isRemote && entry.getRemoteItem().getFolder() != null && entry.getRemoteItem().getFile() == null);

        // Folders get Directory; every other item gets None.
        EnumSet<Permission> flags = EnumSet.of(Permission.None);
        if (isFolder) {
            flags = EnumSet.of(Permission.Directory);
        }

        Date modifiedAt = getDate(entry.getLastModifiedDateTime());
        Date createdAt = getDate(entry.getCreatedDateTime());

        // Remote items report their size on remoteItem.
        long size = isRemote ? entry.getRemoteItem().getSize() : entry.getSize();
        // Local children inherit the parent's drive id; remote ones switch to the remote item's
        // drive and id so later calls reach the shared item itself.
        String itemId = this.joinIds(this.extractDriveId(parentId), entry.getId());
        if (isRemote) {
            itemId = this.joinIds(entry.getRemoteItem().getParentReference().getDriveId(), entry.getRemoteItem().getId());
        }

        CloudItem item = new CloudItem(parentId, itemId, entry.getName(), size, createdAt, createdAt, modifiedAt, isFolder, flags);

        // Entries missing an id or a name are rejected with null, which listChildren skips.
        if(entry.getId() == null || entry.getName() == null) {
            return null;
        }

        return item;
    }

    /**
     * @param lastModifiedEntry date as String in one of the DATE_PATTERNS formats
     * @return parsed date shifted by the local time zone offset, null if it could not be parsed
     */
    protected Date getDate(String lastModifiedEntry) {
        // Tries the patterns from three fractional digits down to none and keeps the first that
        // parses; an unparseable string yields null.
        Date date = null;
        // SimpleDateFormat is not thread-safe and its pattern changes on every attempt, so
        // applying and parsing must happen under one lock; createFileEntryFromItem locks the same
        // object.
        synchronized (dateFormatter) {
        for (String DATE_PATTERN : OneDriveStorageOperator.DATE_PATTERNS) {
            // try every pattern until one parses
            dateFormatter.applyPattern(DATE_PATTERN);
            try {
                // A null input leaves date null and leaves the loop after the first pattern.
                if (lastModifiedEntry != null) {
                    date = dateFormatter.parse(lastModifiedEntry);
                    // 'Z' is quoted as a literal, so the text is read as local time; adding the
                    // default zone's offset at that instant then shifts the result, for example by
                    // 7,200,000 ms in a zone at UTC+2.
                    date = new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
                }
                break;
            } catch (Exception e) {
                // next pattern
            }
        }
        }
        return date;
    }

    /**
     * Reads the default drive's resource and maps owner name, drive id and quota into AccountInfo;
     * absent fields become empty strings or 0.
     */
    @Override
    public AccountInfo getAccountInfo(CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        try {
            UrlBuilder builder = this.buildBaseUrl().addPathSegment("drives").addPathSegment(this.getDriveId());
            Request request = new Request(HttpMethod.GET, builder);
            this.getTypedAuthenticator().authenticate(request);

            HttpExchange response = this.fetchWithRetry(request, cancellationToken);
            String content = ((StringContent) response.getContent()).getContentString();

            Drive result = Parsers.json.read(content, Drive.class);
            AccountInfo accountInfo = new AccountInfo();

            // Each link of owner.user.displayName is checked because any of them may be absent
            // from the JSON.
            if (result.getOwner() != null && result.getOwner().getUser() != null && result.getOwner().getUser().getDisplayName() != null) {
                accountInfo.setName(result.getOwner().getUser().getDisplayName());
            } else {
                accountInfo.setName("");
            }

            if (result.getId() != null) {
                accountInfo.setId(result.getId());
            } else {
                accountInfo.setId("");
            }

            // The drive response carries no country, so it is always set empty.
            accountInfo.setCountry("");

            long total = 0;
            long used = 0;
            if (result.getQuota() != null) {
                total = result.getQuota().getTotal();
                used = result.getQuota().getUsed();
                // A used value of 0 is recomputed as total minus remaining: total 5,000 and
                // remaining 3,000 give used 2,000.
                if (used == 0) {
                    used = total - result.getQuota().getRemaining();
                }
            }
            accountInfo.setQuotaTotal(total);
            accountInfo.setQuotaUsed(used);

            Logger.getStorages().infoWithData("one-drive-storage-operator get-account-info", accountInfo.toString());
            return accountInfo;
        } catch (ParserException e) {
            throw new CloudStorageException();
        }
    }

    /**
     * Overrides the inherited retry for every request in this class and adds at most one
     * credential refresh: if the response has a WWW-Authenticate header mentioning expired_token
     * or invalid_token, or the base call throws NotExistException, the authenticator refreshes,
     * re-signs the same request and sends it once more. Exceptions from that second attempt reach
     * the caller unchanged.
     */
    @Override
    public HttpExchange fetchWithRetry(Request request, CancellationToken cancellationToken) throws CancelledException, CloudStorageException {
        boolean tryRefreshToken = false;
        HttpExchange exchange = null;

        try {
            exchange = super.fetchWithRetry(request, cancellationToken);

            // Header names are matched ignoring case, as HTTP treats them case-insensitively.
            for (String key : exchange.getHeaders().keySet()) {
                if (key.equalsIgnoreCase("WWW-Authenticate") && (exchange.getHeaders().get(key).contains("expired_token") || exchange.getHeaders().get(key).contains("invalid_token"))) {
                    tryRefreshToken = true;
                    break;
                }
            }
        } catch (NotExistException e) {
            // A not-found result is handled like an authentication failure, so it costs a refresh
            // and a resend; if the item is still missing, the second call's NotExistException
            // propagates, which is what the existence checks catch.
            tryRefreshToken = true;
        }

        // refresh the authentication and send the request once more
        if (tryRefreshToken) {
            this.getTypedAuthenticator().refreshAuth(cancellationToken);
            // Re-authenticating after refreshAuth puts the new credentials on the request before
            // it is resent.
            this.getTypedAuthenticator().authenticate(request);
            exchange = super.fetchWithRetry(request, cancellationToken);
        }

        return exchange;
    }

    /**
     * @param id combined drive and item id
     * @return fetched item
     * @throws CancelledException
     * @throws CloudStorageException
     * @throws ParserException
     */
    private DriveItem fetchItem(String id, CancellationToken cancellationToken) throws CancelledException, CloudStorageException, ParserException {
      // Plain GET on the item resource, used by the existence checks and by copyFile and moveFile
      // to resolve the root's real id; parse errors are left for each caller to map.
      UrlBuilder builder = this.buildBaseUrl()
                                     .addPathSegment("drives")
                                     .addPathSegment(this.extractDriveId(id))
                                     .addPathSegment("items")
                                     .addPathSegment(this.extractItemId(id));
		Request request = new Request(HttpMethod.GET, builder);
		this.getTypedAuthenticator().authenticate(request);
		HttpExchange response = this.fetchWithRetry(request, cancellationToken);
		String content = ((StringContent) response.getContent()).getContentString();

		return Parsers.json.read(content, DriveItem.class);
    }

    /**
     * @param parentId id of the parent folder
     * @param item drive item to convert
     * @return cloud item
     */
    private CloudItem createFileEntryFromItem(String parentId, DriveItem item) {
       // Applies the same folder, flag, size and id rules as createFileEntry, but parses both
       // dates inside one lock and one pattern loop, and passes null for the second date argument
       // of CloudItem.
       boolean isRemote = item.getRemoteItem() != null;
       boolean isFolder = (item.getFolder() != null && item.getFile() == null) ||
                          (isRemote && item.getRemoteItem().getFolder() != null && item.getRemoteItem().getFile() == null);

       EnumSet<Permission> flags = EnumSet.of(Permission.None);
       if(isFolder) {
           flags = EnumSet.of(Permission.Directory);
       }

       Date modifiedAt = null;
       Date createdAt = null;
       synchronized (this.dateFormatter) {
       for(String patternString : DATE_PATTERNS) {
           // try every pattern until one parses
           this.dateFormatter.applyPattern(patternString);
           // Both dates must parse with the same pattern for the loop to stop; a failure on either
           // moves on to the next pattern for both.
           try {
               if(item.getLastModifiedDateTime() != null) {
                   modifiedAt = this.dateFormatter.parse(item.getLastModifiedDateTime());
                   modifiedAt = new Date(modifiedAt.getTime() + TimeZone.getDefault().getOffset(modifiedAt.getTime()));
               }
               if(item.getCreatedDateTime() != null) {
                   createdAt = this.dateFormatter.parse(item.getCreatedDateTime());
                   createdAt = new Date(createdAt.getTime() + TimeZone.getDefault().getOffset(createdAt.getTime()));
               }
               break;
           } catch(Exception ex) {
               // next pattern
           }
       }
       }

       long size = isRemote ? item.getRemoteItem().getSize() : item.getSize();
       String itemId = this.joinIds(this.extractDriveId(parentId), item.getId());
       if(isRemote) {
           itemId = this.joinIds(item.getRemoteItem().getParentReference().getDriveId(), item.getRemoteItem().getId());
       }

       return new CloudItem(parentId, itemId, item.getName(), size, createdAt, null, modifiedAt, isFolder, flags);
    }

    /**
     * @param value text to place inside a JSON string literal
     * @return value with JSON special characters escaped
     */
    private static String escapeJson(String value) {
        // Escapes only what would break the surrounding JSON string literal; a null value is
        // returned unchanged.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Quotes and backslashes get a backslash prefix: a"b becomes a\"b.
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
