/*
 * When subscribed, reads the direct children of one local folder and emits them as a single list,
 * then completes. Folders become StorageItems without a size, and files carry their length. Every
 * item gets the folder path as its parent, its own path as its id, its name and its modification
 * time. Instances come only from create, and each subscription lists the folder again.
 */
package com.zenrodor.java.local;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.file.LocalFile2;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.http.HttpStatus;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class FileListSubscriber implements ObservableOnSubscribe<List<StorageItem>> {

	public static ObservableOnSubscribe<List<StorageItem>> create(String path, CancelToken cancelToken) {

		return new FileListSubscriber(path, cancelToken);
	}

	private FileListSubscriber(String path, CancelToken cancelToken) {

		this.folderPath = path;
		this.cancelToken = cancelToken;
	}

	@Override
	public final void subscribe(ObservableEmitter<List<StorageItem>> emitter) {

		// A cancellation, checked before each child, ends subscribe with the CancelledException
		// as its error. Any other exception, including a failed cast to LocalFile2, is also
		// passed to onError.
		try {
			final LocalFile2 localFile = new LocalFile2(folderPath);
			// A missing path or a plain file is reported as BadRequest through onError rather than
			// thrown.
			if (!localFile.exists() || !localFile.isDirectory()) {
				emitter.onError(new StorageException(HttpStatus.BadRequest, null, "MSG_BadRequest"));
				return;
			}

			final LocalFile[] files = localFile.listFiles();
			final List<StorageItem> items = new ArrayList<>();
			// A null listing yields an empty list, which is still emitted and completed.
			if (files != null) {
				for (LocalFile file : files) {
					final LocalFile2 innerFile = (LocalFile2) file;
					cancelToken.throwIfCancelled();

					final Date modified = new Date(innerFile.lastModified());
					if (innerFile.isDirectory()) {
						items.add(StorageItem.create(folderPath, innerFile.getPath(), innerFile.getName())
							.setLastModified(modified));
					} else {
						items.add(StorageItem.create(folderPath, innerFile.getPath(), innerFile.getName(), innerFile.length())
							.setLastModified(modified));
					}
				}
			}

			emitter.onNext(items);
			emitter.onComplete();
		} catch (CancelledException e) {
			emitter.onError(e);
		} catch (Exception e) {
			emitter.onError(e);
		}
	}

	private final String folderPath;
	private final CancelToken cancelToken;
}
