/*
 * Adapts a SessionStateHolder into an RxJava Predicate, so a stream filter keeps or drops each
 * AuthEvent based on SessionStateHolder.checkRefreshUser.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;

import io.reactivex.functions.Predicate;

final class SessionPredicate implements Predicate {
    private final SessionStateHolder session;

    private SessionPredicate(final SessionStateHolder session) {
        super();
        this.session = session;
    }

    @Override
    public final boolean test(final Object event) {
        // Any item that is not an AuthEvent fails this cast with a ClassCastException.
        return SessionStateHolder.checkRefreshUser(this.session, (AuthEvent)event);
    }

    public static Predicate create(final SessionStateHolder session) {
        return new SessionPredicate(session);
    }
}
