/*
 * Pairs an operator with a boolean flag as a ThrowableConsumer. Each value it receives is cast to
 * HttpStatus and passed with the flag to the operator's static access$1000.
 */
package com.zenrodor.java.cloud.webdav;

import com.annimon.stream.function.ThrowableConsumer;
import com.zenrodor.java.network.http.HttpStatus;

final class LockFlagConsumer implements ThrowableConsumer {

    private final AbstractWebDavStorageOperator provider;

    private final boolean flag;


    private LockFlagConsumer(AbstractWebDavStorageOperator provider, boolean flag) {
        this.provider = provider;
        this.flag = flag;
    }


    @Override
    public void accept(Object value) {
        // The flag is the same on every call, and a value that is not an HttpStatus fails the
        // cast.
        AbstractWebDavStorageOperator.access$1000(this.provider, this.flag, (HttpStatus)value);
    }


    public static ThrowableConsumer create(AbstractWebDavStorageOperator provider, boolean flag) {
        return new LockFlagConsumer(provider, flag);
    }
}
