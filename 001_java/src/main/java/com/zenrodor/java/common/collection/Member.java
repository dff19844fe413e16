/*
 * Two values kept together (a generic pair), read back as member 1 and member 2.
 */
package com.zenrodor.java.common.collection;

public class Member<A, B> {
    private final A member1;
    private final B member2;

    public Member(A member1, B member2) {
        this.member1 = member1;
        this.member2 = member2;
    }

    public A getMember1() {
        return member1;
    }

    public B getMember2() {
        return member2;
    }
}
