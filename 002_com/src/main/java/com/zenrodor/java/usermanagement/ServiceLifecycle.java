/*
 * Declares a two-method lifecycle contract: a deprecated reset and a finish.
 */
package com.zenrodor.java.usermanagement;

public interface ServiceLifecycle {

    @Deprecated()
    void reset();
    void finish();

}
