/*
 * Contract a cloud backend implements: it returns the current Authenticator2 session, logs in from
 * a LocalAuthenticator, exposes a base URL, and supplies sixteen string-to-string endpoint maps,
 * each chosen by a Revision. ServiceFacade forwards all of its static calls to one implementation
 * of this interface.
 */
package com.zenrodor.java.api;

import com.zenrodor.java.authenticator.Authenticator2;
import com.zenrodor.java.local.LocalAuthenticator;

import java.util.Map;

public interface CloudService {

    Authenticator2 getSession();

    Authenticator2 login(LocalAuthenticator localAuthenticator);

    String getBaseUrl();

    /**
     * Every endpoint accessor takes the Revision, so an implementation can return a different map
     * per revision.
     */
    Map<String, String> getEndpointsA(Revision revision);

    Map<String, String> getEndpointsB(Revision revision);

    Map<String, String> getEndpointsC(Revision revision);

    Map<String, String> getEndpointsD(Revision revision);

    Map<String, String> getEndpointsE(Revision revision);

    Map<String, String> getEndpointsF(Revision revision);

    Map<String, String> getEndpointsG(Revision revision);

    Map<String, String> getEndpointsH(Revision revision);

    Map<String, String> getEndpointsI(Revision revision);

    Map<String, String> getEndpointsJ(Revision revision);

    Map<String, String> getEndpointsK(Revision revision);

    Map<String, String> getEndpointsL(Revision revision);

    Map<String, String> getEndpointsM(Revision revision);

    Map<String, String> getEndpointsN(Revision revision);

    Map<String, String> getEndpointsO(Revision revision);

    Map<String, String> getEndpointsP(Revision revision);
}
