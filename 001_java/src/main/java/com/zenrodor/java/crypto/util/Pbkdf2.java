/*
 * PBKDF2 (RFC 8018) over an HMAC named the JCE way ("HmacSHA512", "HmacSHA256", "HmacSHA1"),
 * computed by Bouncy Castle's PKCS5S2ParametersGenerator. A String password is taken as UTF-8.
 */
package com.zenrodor.java.crypto.util;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class Pbkdf2 {

    private final String algorithm;
    private final byte[] password;
    private final byte[] salt;
    private final int iterations;

    public Pbkdf2(String algorithm, String password, byte[] salt, int iterations) throws UnsupportedEncodingException {
        this(algorithm, password == null ? null : password.getBytes("UTF-8"), salt, iterations);
    }

    public Pbkdf2(String algorithm, byte[] password, byte[] salt, int iterations) {
        this.algorithm = algorithm;
        this.password = password;
        this.salt = salt;
        this.iterations = iterations;
    }

    /**
     * @param length number of derived bytes
     */
    public byte[] getBytes(int length) throws InvalidKeyException, NoSuchAlgorithmException {
        if (password == null) {
            throw new InvalidKeyException("password null");
        }
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(digestFor(algorithm));
        generator.init(password, salt, iterations);
        return ((KeyParameter) generator.generateDerivedMacParameters(length * 8)).getKey();
    }

    private static Digest digestFor(String algorithm) throws NoSuchAlgorithmException {
        if ("HmacSHA512".equalsIgnoreCase(algorithm)) {
            return new SHA512Digest();
        } else if ("HmacSHA256".equalsIgnoreCase(algorithm)) {
            return new SHA256Digest();
        } else if ("HmacSHA1".equalsIgnoreCase(algorithm)) {
            return new SHA1Digest();
        }
        throw new NoSuchAlgorithmException(algorithm);
    }
}
