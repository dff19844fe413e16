/*
 * Contract for tasks with a source item and a target item; ParentedTask uses both when it cancels,
 * and the target when handling subtask errors.
 */
package com.zenrodor.java.e.e.taskcontracts;

import com.zenrodor.java.mobile.MobileLocationItem;

public interface SourceTargetTask {

    /**
     * @return Returns the related location item.
     */
    MobileLocationItem getSourceItem();

    /**
     * @return Returns the related location item.
     */
    MobileLocationItem getTargetItem();

    /** The activity list's name for getTargetItem: the encrypted or decrypted result. */
    default MobileLocationItem getCryptedItem() {
        return getTargetItem();
    }
}
