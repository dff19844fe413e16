package com.zenrodor.java.protection;

import com.zenrodor.java.core.members.Member;

import io.reactivex.functions.Predicate;

final class RequestFilter {

    static Predicate<Member> getInstance() {
        return member -> ProtectionService.acceptsMember(member);
    }
}
