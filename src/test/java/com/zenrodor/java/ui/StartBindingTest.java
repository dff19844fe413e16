/*
 * The program's start binds what 002's code reads: after ServiceBinder.apply() and
 * ComponentInitializer.apply(), as Zenrodor.main runs them, each field behind 002's facades
 * answers through the call its callers make (001's bindings carry ui/StartFlowTest's start).
 */
package com.zenrodor.java.ui;

import com.zenrodor.java.c.e.cache.CacheAccessor;
import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.localstorage.LocalStorageAccount;
import com.zenrodor.java.support.DatabaseLocator;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartBindingTest {

    @Test
    void whatTheStartBindsAnswers002sCallers() throws Exception {
        ServiceBinder.apply();
        ComponentInitializer.apply();

        // 002 MobileLocation: the authenticator of a new local location
        assertTrue(ServiceLocator.getProviderRegistry() instanceof LocalStorageAccount);
        // ZenrodorMobile: the account server's client credentials
        assertEquals(System.getProperty("zenrodor.client.id", "clientId"), CacheAccessor.getCache().getMember1());
        assertEquals("application/pdf", FileHelper.getMimeType("report.pdf"));
        assertEquals("Images", StringUtils.getString("LAB_Images"));
        assertEquals("secret", DatabaseLocator.getCrypto().decrypt(DatabaseLocator.getCrypto().encrypt("secret")));
        assertNotNull(Platform2.getCachePath());
    }
}
