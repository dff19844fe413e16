/*
 * Binds the Response2 check to a single ProtectionService so that ownerAcceptsResponse can consult
 * that owner's state. Unlike the singleton filters, create returns a new filter for each owner.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.Predicate;

/**
 * Filters responses using state of the owning {@link ProtectionService}.
 */
final class OwnerFilter implements Predicate<Response2>{
    /**
     * Passed to ownerAcceptsResponse on every test, so each filter answers only for the owner it
     * was created with.
     */
    private final ProtectionService owner;

    private OwnerFilter(ProtectionService owner) {
        this.owner = owner;
    }

    @Override
    public boolean test(Response2 response) throws Exception {
        return ProtectionService.ownerAcceptsResponse(owner, response);
    }

    public static Predicate<Response2> create(ProtectionService owner) {
        return new OwnerFilter(owner);
    }
}
