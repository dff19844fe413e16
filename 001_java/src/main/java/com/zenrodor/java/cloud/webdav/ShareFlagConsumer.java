/*
 * Holds an operator and a boolean flag as a ThrowableConsumer. Each accepted value is cast to
 * HttpStatus and sent with the flag to the operator's static access$1100.
 */
package com.zenrodor.java.cloud.webdav;

import com.annimon.stream.function.ThrowableConsumer;
import com.zenrodor.java.network.http.HttpStatus;

final class ShareFlagConsumer implements ThrowableConsumer {

    private final AbstractWebDavStorageOperator provider;

    private final boolean flag;


    private ShareFlagConsumer(AbstractWebDavStorageOperator provider, boolean flag) {
        this.provider = provider;
        this.flag = flag;
    }


    @Override
    public void accept(Object value) {
        // The flag is fixed at create time, and a value that is not an HttpStatus fails the cast.
        AbstractWebDavStorageOperator.access$1100(this.provider, this.flag, (HttpStatus)value);
    }


    public static ThrowableConsumer create(AbstractWebDavStorageOperator provider, boolean flag) {
        return new ShareFlagConsumer(provider, flag);
    }
}
