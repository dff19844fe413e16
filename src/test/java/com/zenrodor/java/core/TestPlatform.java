package com.zenrodor.java.core;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/**
 * A PlatformProvider for tests: each call is answered by the function registered under the
 * method's name; calls without one fail.
 */
public final class TestPlatform {
    private TestPlatform() {
    }

    public static PlatformProvider of(Map<String, Function<Object[], Object>> answers) {
        return (PlatformProvider) Proxy.newProxyInstance(TestPlatform.class.getClassLoader(), new Class<?>[]{PlatformProvider.class},
                (proxy, method, args) -> {
                    Function<Object[], Object> answer = answers.get(method.getName());
                    if (answer == null) {
                        throw new IllegalStateException("not answered in test: " + method.getName());
                    }
                    return answer.apply(args);
                });
    }

    /**
     * A release (non-debug) platform, so that the logger stays off unless enabled.
     */
    public static PlatformProvider release() {
        return of(Map.of("isDebug", args -> false));
    }
}
