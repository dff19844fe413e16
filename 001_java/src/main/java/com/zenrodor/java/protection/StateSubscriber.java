/*
 * Builds an RxJava ObservableOnSubscribe, and because the lambda runs once per subscription, the
 * captured ProtectionService's emitInitialState receives each subscriber's own emitter.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;
import io.reactivex.ObservableOnSubscribe;

final class StateSubscriber {

    static ObservableOnSubscribe<Response2> create(ProtectionService service) {
        return emitter -> service.emitInitialState(emitter);
    }
}
