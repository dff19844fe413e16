/*
 * Wraps an operator as a ThrowableConsumer that casts each accepted value to HttpStatus and passes
 * it to the operator's static access$900.
 */
package com.zenrodor.java.cloud.webdav;

import com.annimon.stream.function.ThrowableConsumer;
import com.zenrodor.java.network.http.HttpStatus;

final class StatusConsumer implements ThrowableConsumer {

    private final AbstractWebDavStorageOperator provider;


    private StatusConsumer(AbstractWebDavStorageOperator provider) {
        this.provider = provider;
    }


    @Override
    public void accept(Object value) {
        // Any value that is not an HttpStatus throws a ClassCastException before reaching the
        // operator.
        AbstractWebDavStorageOperator.access$900(this.provider, (HttpStatus)value);
    }


    public static ThrowableConsumer create(AbstractWebDavStorageOperator provider) {
        return new StatusConsumer(provider);
    }
}
