/*
 * Answer to a TaskResultEvent: the user decides how a failed task goes on (retry, skip) or cancels it.
 */
package com.zenrodor.java.mobilelocation;

public interface ErrorDecisionHandler extends ConflictHandler {
    void onErrorDecision(ConflictResolution decision);

    @Override
    default void handle(ConflictResolution resolution) {
        onErrorDecision(resolution);
    }
}
