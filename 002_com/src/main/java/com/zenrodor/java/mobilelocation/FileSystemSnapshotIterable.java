/*
 * Builds a snapshot straight from the local file system. A stack-driven walk visits each item
 * first, then lists its directory on disk and pushes a new item for each entry. Names in
 * ignoredNames are skipped together with their whole subtree.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.MobileItemVisitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class FileSystemSnapshotIterable extends AbstractBulkSnapshotIterable {

	public FileSystemSnapshotIterable(MobileLocation mobileLocation, MobileLocationItem rootItem, final CancellationToken cancellationToken) throws Exception {
		// The single root is wrapped in a modifiable list.
		this(mobileLocation, new ArrayList<>(Arrays.asList(rootItem)), cancellationToken);
	}

	public FileSystemSnapshotIterable(MobileLocation mobileLocation, List<MobileLocationItem> rootItems, final CancellationToken cancellationToken) throws Exception {
		super(mobileLocation, rootItems, cancellationToken);
	}

	protected FileSystemSnapshotIterable(MobileLocation mobileLocation, List<MobileLocationItem> rootItems) throws Exception {
		super(mobileLocation, rootItems);
	}

	@Override
	public void walkThroughRootItems(MobileItemVisitor mobileItemVisitor, CancellationToken cancellationToken) {
		Stack<MobileLocationItem> stack = new Stack<>();
		stack.addAll(this.rootItems);

		while (stack.size() > 0) {
			MobileLocationItem item = stack.pop();
			// Skipped items are neither visited nor expanded, so an ignored directory hides
			// everything inside it.
			if (ignoredNames.contains(item.getDisplayName())) {
				continue;
			}
			mobileItemVisitor.visit(item);
			if (item.isDirectory()) {
				File[] files = new File(item.getFileSystemPath()).listFiles();
				// listFiles returns null when the path is not a directory or cannot be read; such
				// an item simply yields no children.
				if (files != null) {
					for (File file : files) {
						// The child is built from the parent's storage id, id and encryption flag
						// plus the file's name, length and directory flag.
						MobileLocationItem child = new MobileLocationItem(this.mobileLocation, item.getStorageId(), item.getId(), file.getName(), file.length(), item.isEncrypted(), file.isDirectory());
						// The absolute path lets listFiles find this child's entries when it is
						// popped later.
						child.setFileSystemPath(file.getAbsolutePath());
						stack.push(child);
					}
				}
			}
		}
	}
}
