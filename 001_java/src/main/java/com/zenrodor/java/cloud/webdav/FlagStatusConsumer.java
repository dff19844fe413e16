/*
 * Binds an operator and a fixed boolean flag into a ThrowableConsumer. Every value it accepts is
 * cast to HttpStatus and forwarded with that flag to the operator's static access$1300.
 */
package com.zenrodor.java.cloud.webdav;

import com.annimon.stream.function.ThrowableConsumer;
import com.zenrodor.java.network.http.HttpStatus;

final class FlagStatusConsumer implements ThrowableConsumer {

    private final AbstractWebDavStorageOperator provider;

    private final boolean flag;


    private FlagStatusConsumer(AbstractWebDavStorageOperator provider, boolean flag) {
        this.provider = provider;
        this.flag = flag;
    }


    @Override
    public void accept(Object value) {
        // The flag is fixed when create is called, and the cast fails for any non-HttpStatus
        // value.
        AbstractWebDavStorageOperator.access$1300(this.provider, this.flag, (HttpStatus)value);
    }


    public static ThrowableConsumer create(AbstractWebDavStorageOperator provider, boolean flag) {
        return new FlagStatusConsumer(provider, flag);
    }
}
