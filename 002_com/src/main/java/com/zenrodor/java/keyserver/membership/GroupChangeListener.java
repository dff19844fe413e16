package com.zenrodor.java.keyserver.membership;

/**
 * Told before and after a group's members or keys change, so the owner can bracket the edits
 * (AbstractMembershipGroup calls it around each change and hands it on to the member groups).
 */
public interface GroupChangeListener {

    void beforeChange();

    void afterChange();
}
