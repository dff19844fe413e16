/*
 * Test stand-in: a user (keyholder2.User, which both parts' headers and file name ciphers take)
 * whose one identity carries key material made by the program (DefaultCryptoProvider.deriveKeys):
 * RSA pair, unlocked private key, account key. user002 gives the 002 form of that user: the
 * program's own RemoteUser loaded from a key-server record of the same keys and unlocked with
 * the password.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.keyholder2.User;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

public final class TestKeyHolders {

    private TestKeyHolders() {
    }

    /** A release platform, so that the logger of the code under test stays quiet. */
    public static void platform() {
        if (AppInfo.provider == null) {
            AppInfo.provider = TestPlatform.release();
        }
    }

    /** @return new key material derived from password (fresh salt) */
    public static KeyHolder newKeyHolder(String password) throws Exception {
        platform();
        return new DefaultCryptoProvider().deriveKeys(password, new byte[24], 10000, new CancellationToken());
    }

    /** @return a user with the given id whose only identity is itself, holding keyHolder's keys */
    public static User user(String id, KeyHolder keyHolder) {
        Object[] self = new Object[1];
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getId":
                    return id;
                case "getKeyPair":
                    return keyHolder.getPublicKey();
                case "getEncryptedKey":
                    return keyHolder.getEncryptedPrivateKey();
                case "getEncryptedKeyData":
                    return keyHolder.getSymmetricKey();
                case "getIdentities":
                case "getKeyHolders":
                    return Collections.singletonList(self[0]);
                case "getIdentity":
                case "getKeyById":
                    return id.equals(args[0]) ? self[0] : null;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "user " + id;
                default:
                    return defaultOrNull(proxy, method, args);
            }
        };
        self[0] = Proxy.newProxyInstance(User.class.getClassLoader(), new Class<?>[]{User.class}, handler);
        return (User) self[0];
    }

    /** @return the 002 user of keyHolder (made by newKeyHolder(password)), unlocked with the password */
    public static com.zenrodor.java.keyserver.membership.User user002(String id, String password, KeyHolder keyHolder) throws Exception {
        com.zenrodor.java.c.e.keyserver.User record = new com.zenrodor.java.c.e.keyserver.User(id + "@example.org", null, null, null, 10000,
                java.util.Base64.getEncoder().encodeToString(new byte[24]), null, null, false, keyHolder);
        record.setId(id);
        com.zenrodor.java.keyserver.membership.User user = new com.zenrodor.java.keyserver.membership.RemoteUser(record, new DefaultCryptoProvider());
        user.unlockKeys(user.getSymmetricKey(password), new CancellationToken());
        return user;
    }

    private static Object defaultOrNull(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        if (method.getReturnType() == boolean.class) {
            return false;
        }
        if (method.getReturnType() == int.class) {
            return 0;
        }
        return null;
    }
}
