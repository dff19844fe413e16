package com.zenrodor.java.protection;

import com.zenrodor.java.core.members.Member;

import io.reactivex.functions.Function;

final class MemberMapper {

    static Function<Member, Object> getInstance() {
        return Member::getMember1;
    }
}
