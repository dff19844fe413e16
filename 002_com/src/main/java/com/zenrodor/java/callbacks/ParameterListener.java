/*
 * Delivers a received parameter map and whether the parameters have expired.
 */
package com.zenrodor.java.callbacks;

import java.util.Map;

public interface ParameterListener {

    void onParametersReceived(Map<String, String> parameters, boolean hasExpired);

}
