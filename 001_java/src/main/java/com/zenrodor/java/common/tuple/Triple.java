/*
 * Three values kept together, read back as members 1 to 3.
 */
package com.zenrodor.java.common.tuple;

import com.zenrodor.java.common.collection.Member;

public class Triple<A, B, C> extends Member<A, B> {
    private final C member3;

    public Triple(A member1, B member2, C member3) {
        super(member1, member2);
        this.member3 = member3;
    }

    public C getMember3() {
        return member3;
    }

    // The names some provider files use for the members.
    public A getItem1() {
        return getMember1();
    }

    public B getItem2() {
        return getMember2();
    }

    public C getItem3() {
        return member3;
    }
}
