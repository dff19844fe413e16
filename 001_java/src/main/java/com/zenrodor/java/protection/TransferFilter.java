package com.zenrodor.java.protection;

import com.zenrodor.java.protection.model.sync.Response2;

import io.reactivex.functions.Predicate;

final class TransferFilter {

    static Predicate<Response2> getInstance() {
        return response -> ProtectionService.isResponseAccepted(response);
    }
}
