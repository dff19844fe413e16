package com.zenrodor.java.protection;

import com.zenrodor.java.c.i.service.SyncService;
import com.zenrodor.java.common.collection.Member;
import com.zenrodor.java.event.LogSink;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.server.CacheAccess;

import java.lang.reflect.Proxy;

/**
 * Test stand-in for an unlocked session: the program's SessionStateHolder whose session service
 * answers with the given user's keys (crypto.TestKeyHolders.user), so that its createUserKeyHolder
 * gives the program's FileEncryptionServiceImpl for that user.
 */
public final class UnlockedSessions {

    private UnlockedSessions() {
    }

    public static SessionStateHolder of(User user) {
        if (CacheAccess.cacheProvider == null) {
            // the release client credentials; no request goes out in these tests
            CacheAccess.cacheProvider = () -> new Member<>("test-client", "test-secret");
        }
        SessionStateHolder session = new SessionStateHolder(new LogSink(), new LifecycleSource());
        session.syncService = (SyncService) Proxy.newProxyInstance(UnlockedSessions.class.getClassLoader(), new Class<?>[]{SyncService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getProgress")) {
                        return user;
                    }
                    throw new IllegalStateException("not used in test: " + method.getName());
                });
        return session;
    }
}
