package com.zenrodor.java.protection;

import com.zenrodor.java.protection.http.response.Response;

import io.reactivex.functions.Predicate;

/**
 * Filters responses using state of the owning {@link ProtectionService}.
 */
final class OwnerFilter implements Predicate<Response>{
    private final ProtectionService owner;

    private OwnerFilter(ProtectionService owner) {
        this.owner = owner;
    }

    @Override
    public boolean test(Response response) throws Exception {
        return ProtectionService.ownerAcceptsResponse(owner, response);
    }

    public static Predicate<Response> create(ProtectionService owner) {
        return new OwnerFilter(owner);
    }
}
