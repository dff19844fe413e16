/*
 * Contract for tasks that can report a string identifier, returned by getIdentifier.
 */
package com.zenrodor.java.e.e.taskcontracts;

public interface Zippable {

    /**
     * @return Returns the identifier of the implementing task.
     */
    String getIdentifier();

    /**
     * @return the identifier under the name the folder zip download gives it (its zip target path).
     */
    default String getZipTargetPath() {
        return getIdentifier();
    }

}
