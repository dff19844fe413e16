/*
 * The other part's name for the generic pair Member.
 */
package com.zenrodor.java.common.util;

import com.zenrodor.java.common.collection.Member;

public class Pair<A, B> extends Member<A, B> {
    public Pair(A member1, B member2) {
        super(member1, member2);
    }
}
