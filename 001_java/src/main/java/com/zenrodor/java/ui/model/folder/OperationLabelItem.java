/*
 * Serves as the header row of a task group: it is keyed by an OperationType, shows that
 * operation's localized label in upper case, and counts as equal to any other label with the same
 * key.
 */
package com.zenrodor.java.ui.model.folder;

import com.zenrodor.java.core.Localization;
import com.zenrodor.java.ui.model.KeyedItem;

import java.util.Locale;

public class OperationLabelItem extends KeyedItem implements TaskListItem {

	public OperationLabelItem(OperationType sortKey) {
		super(sortKey);
	}

	/**
	 * Each OperationType maps to one localization key, and UNKNOWN or any other value falls
	 * through to LAB_Unknown. Upper-casing with Locale.US keeps the text independent of the
	 * device's default locale.
	 */
	@Override
	public String getName() {
		if (this.sortKey == OperationType.UPLOAD) {
			return Localization.getString("LAB_Upload").toUpperCase(Locale.US);
		} else if (this.sortKey == OperationType.OVERWRITE) {
			return Localization.getString("LAB_Overwrite").toUpperCase(Locale.US);
		} else if (this.sortKey == OperationType.DOWNLOAD) {
			return Localization.getString("LAB_Download").toUpperCase(Locale.US);
		} else if (this.sortKey == OperationType.DOWNLOADTO) {
			return Localization.getString("LAB_Export").toUpperCase(Locale.US);
		} else if (this.sortKey == OperationType.COPY) {
			return Localization.getString("LAB_Copy").toUpperCase(Locale.US);
		} else if (this.sortKey == OperationType.MOVE) {
			return Localization.getString("LAB_Move").toUpperCase(Locale.US);
		} else if (this.sortKey == OperationType.ENCRYPT) {
			return Localization.getString("LAB_Encrypt").toUpperCase(Locale.US);
		} else if (this.sortKey == OperationType.DECRYPT) {
			return Localization.getString("LAB_Decrypt").toUpperCase(Locale.US);
		} else if (this.sortKey == OperationType.DELETE) {
			return Localization.getString("LAB_Delete").toUpperCase(Locale.US);
		} else {
			return Localization.getString("LAB_Unknown").toUpperCase(Locale.US);
		}
	}

	/**
	 * Equality rests only on the sort key, so two separately built labels for MOVE compare equal.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof OperationLabelItem && ((OperationLabelItem) object).getSortKey().equals(this.sortKey)) {
			return true;
		} else {
			return false;
		}
	}
}
