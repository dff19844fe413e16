/*
 * Factory that wraps a downstream processor in one pipeline stage.
 */
package com.zenrodor.java.analytics.builder;

import com.zenrodor.java.processing.Processor;
import com.zenrodor.java.error2.CryptoException;

public interface Stage
{
    Processor apply(Processor source) throws CryptoException;
}
