/*
 * Binds an operator into a ThrowableConsumer. Each accepted value is cast to HttpStatus and handed
 * to the operator's static access$1400.
 */
package com.zenrodor.java.cloud.webdav;

import com.annimon.stream.function.ThrowableConsumer;
import com.zenrodor.java.network.http.HttpStatus;

final class HandleErrorConsumer implements ThrowableConsumer {

    private final AbstractWebDavStorageOperator provider;


    private HandleErrorConsumer(AbstractWebDavStorageOperator provider) {
        this.provider = provider;
    }


    @Override
    public void accept(Object value) {
        // Any value that is not an HttpStatus throws a ClassCastException here.
        AbstractWebDavStorageOperator.access$1400(this.provider, (HttpStatus)value);
    }


    public static ThrowableConsumer create(AbstractWebDavStorageOperator provider) {
        return new HandleErrorConsumer(provider);
    }
}
