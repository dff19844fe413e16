/*
 * Contract for tasks that can report a string identifier, returned by getIdentifier.
 */
package com.zenrodor.java.e.e.taskcontracts;

public interface Zippable {

    /**
     * @return Returns the identifier of the implementing task.
     */
    String getIdentifier();

}
