/*
 * The licence signature check verifies for real: a signature that the licence key did not make
 * (here one of a key the program does not know) is refused.
 */
package com.zenrodor.java.crypto.util;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.jupiter.api.Assertions.assertFalse;

class ByteUtilsTest {

    @Test
    void licenceSignedByAnotherKeyIsRefused() throws Exception {
        byte[] data = "{\"type\":\"BUSINESS\",\"seats\":100}".getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair foreign = generator.generateKeyPair();
        Signature signer = Signature.getInstance(ByteUtils.LICENSE_SIGNATURE_ALGORITHM);
        signer.initSign(foreign.getPrivate());
        signer.update(data);
        assertFalse(ByteUtils.verifySignature(data, signer.sign()));
    }
}
