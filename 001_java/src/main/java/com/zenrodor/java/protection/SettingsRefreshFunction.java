/*
 * Adapts ProtectionService.handleUnlock to an RxJava Function bound to one ProtectionService,
 * returning handleUnlock's result for each Unlock passed in.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.protection.model.protection.Unlock;

import io.reactivex.functions.Function;

final class SettingsRefreshFunction implements Function {

    private final ProtectionService session;

    private SettingsRefreshFunction(ProtectionService session) {
        this.session = session;
    }

    /**
     * A value that is not an Unlock fails at this cast.
     */
    public final Object apply(Object unlock) throws Exception {
        return ProtectionService.handleUnlock(this.session, (Unlock) unlock);
    }

    public static Function create(ProtectionService session) {
        return new SettingsRefreshFunction(session);
    }
}
