/*
 * Supplies an RxJava function that maps each Member to the value of its getMember1 accessor, typed
 * as Object.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.common.collection.Member;

import io.reactivex.functions.Function;

final class MemberMapper {

    static Function<Member, Object> getInstance() {
        return Member::getMember1;
    }
}
