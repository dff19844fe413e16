/*
 * Produces a folder's contents as a single emission for listFiles. On subscribe it GETs the folder
 * with list_content=true, using the operator's URL builders, authenticator, execute and folder
 * status check, then parses the body as an EgnyteFolder. Subfolders are added first and files
 * after, each with the listed path as parent, and the one list is emitted followed by completion.
 * Cancellation ends the stream without any signal, and any other failure is passed to onError.
 */
package com.zenrodor.java.f.e.egnyte;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.storage.providers.egnyte.model.EgnyteFolder;
import com.zenrodor.java.storage.providers.egnyte.model.EgnyteItem;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.request.HttpUrl2;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class FolderListSubscriber implements ObservableOnSubscribe<List<StorageItem>> {

	private final EgnyteStorageOperator operator;
	private final String path;
	private final CancelToken cancelToken;
	
	private FolderListSubscriber(EgnyteStorageOperator operator, String itemPath, CancelToken cancelToken) {
		this.operator = operator;
		this.path = itemPath;
		this.cancelToken = cancelToken;
	}
	
	@Override
	public void subscribe(ObservableEmitter<List<StorageItem>> e) throws Exception {
		try {
			HttpUrl2 url = operator.buildFsUrl().addPathSegment(path);
			// The root id needs the parsed root URL instead of a plain path segment.
			if (path.equals(operator.getRootId())) {
				url = operator.buildRootFsUrl();
			}
			
			url = url.addQueryParameter("list_content", "true");
			HttpRequest listFolderRequest = new HttpRequest(HttpMethod.GET, url);
			operator.getAuthenticator().authenticate(listFolderRequest);
			HttpResponse response = operator.execute(listFolderRequest, cancelToken);
			operator.checkFolderResponse(response);

			String responseBody = ((ResponseBody) response.getBody()).getContent();
			final EgnyteFolder result = JsonMapper.JsonSerializer.read(responseBody, EgnyteFolder.class);
			
			// Checked before and inside both loops, so a long listing stops soon after
			// cancellation instead of finishing.
			cancelToken.throwIfCancelled();
			List<StorageItem> resultItems = new ArrayList<StorageItem>();
			if (result != null && result.getFolders() != null) {
				for (EgnyteFolder item : result.getFolders()) {
					cancelToken.throwIfCancelled();
					// Folder ids get a trailing slash, matching what createFolder returns; listing
					// "/Shared/" with folder "docs" gives "/Shared/docs/".
					resultItems.add(StorageItem.create(path, path + item.getName() + "/", item.getName()));
				}
			}
			
			if (result != null && result.getFiles() != null) {
				for (EgnyteItem item : result.getFiles()) {
					cancelToken.throwIfCancelled();
					// May be null if the server's date can't be parsed; the item is still added.
					Date lastModified = operator.parseDate(item.getLastModified());
					resultItems.add(StorageItem.create(path, path + item.getName(), item.getName(), item.getSize()).withLastModified(lastModified));
				}
			}

			e.onNext(resultItems);
			e.onComplete();
		} catch (CancelledException ex) {
			// A cancelled listing emits no items, no completion and no error.
			return;
		} catch (Exception ex) {
			// Storage, network and JSON failures all reach the subscriber here.
			e.onError(ex);
		}
	}

	/**
	 * Factory used by listFiles; the instance holds the operator, path and token for later
	 * subscriptions.
	 */
	public static ObservableOnSubscribe<List<StorageItem>> create(EgnyteStorageOperator egnyteStorageOperator, String itemPath, CancelToken cancelToken) {
		return new FolderListSubscriber(egnyteStorageOperator, itemPath, cancelToken);
	}
}
