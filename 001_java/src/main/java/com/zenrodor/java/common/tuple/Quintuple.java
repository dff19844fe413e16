/*
 * Five values kept together, read back as members 1 to 5.
 */
package com.zenrodor.java.common.tuple;

public class Quintuple<A, B, C, D, E> extends Triple<A, B, C> {
    private final D member4;
    private final E member5;

    public Quintuple(A member1, B member2, C member3, D member4, E member5) {
        super(member1, member2, member3);
        this.member4 = member4;
        this.member5 = member5;
    }

    public D getMember4() {
        return member4;
    }

    public E getMember5() {
        return member5;
    }
}
