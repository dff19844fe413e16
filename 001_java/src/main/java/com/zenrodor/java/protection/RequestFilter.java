/*
 * Supplies an RxJava predicate that keeps a Member only when the static
 * ProtectionService.acceptsMember returns true for it.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.common.collection.Member;

import io.reactivex.functions.Predicate;

final class RequestFilter {

    static Predicate<Member> getInstance() {
        return member -> ProtectionService.acceptsMember(member);
    }
}
