/*
 * Crypto primitives for the web sign-in's JavaScript bridge (CryptoBridge): AES, random bytes,
 * HMAC, digests, PBKDF2 and RSA, on raw bytes. Keys cross the bridge as DER: RSA public keys as
 * X.509 SubjectPublicKeyInfo, private keys as PKCS#8. Looked up at SecurityProvider's provider.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.crypto.util.Pbkdf2;
import com.zenrodor.java.crypto.util.SecurityProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

    /** Transformation of encryptAes/decryptAes. */
    public static final String AES_TRANSFORMATION = "AES/CBC/PKCS7Padding";

    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtils() {
    }

    public static byte[] encryptAes(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return aes(javax.crypto.Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decryptAes(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return aes(javax.crypto.Cipher.DECRYPT_MODE, data, key, iv);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(AES_TRANSFORMATION, SecurityProvider.getProvider());
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    public static byte[] generateRandomBytes(Integer size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** @param algorithm JCE MAC name, e.g. "HmacSHA256" */
    public static byte[] createHmac(byte[] key, byte[] data, String algorithm) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm, SecurityProvider.getProvider());
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data);
    }

    /** @param algorithm "SHA256" or "SHA512" */
    public static byte[] digest(byte[] data, String algorithm) throws GeneralSecurityException {
        return MessageDigest.getInstance(algorithm, SecurityProvider.getProvider()).digest(data);
    }

    /**
     * PBKDF2 as the account keys are derived (DefaultEncryptionService.deriveKey).
     *
     * @param sha256    true: HMAC-SHA256, false: HMAC-SHA512
     * @param keyLength number of bytes
     */
    public static byte[] derivePbkdf2(byte[] password, byte[] salt, boolean sha256, Integer iterations, Integer keyLength) throws GeneralSecurityException {
        return new Pbkdf2(sha256 ? "HmacSHA256" : "HmacSHA512", password, salt, iterations).getBytes(keyLength);
    }

    /** @return JSON {"publicKey": Base64 X.509 DER, "privateKey": Base64 PKCS#8 DER} */
    public static String generateRsaKeyPair(Integer keySize) throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA", SecurityProvider.getProvider());
        generator.initialize(keySize);
        KeyPair pair = generator.generateKeyPair();
        Map<String, String> json = new LinkedHashMap<>();
        json.put("publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        json.put("privateKey", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        return new ObjectMapper().writeValueAsString(json);
    }

    /** RSA with KeyCipher's padding; publicKey as X.509 DER. */
    public static byte[] encryptRsa(byte[] data, byte[] publicKey) throws GeneralSecurityException {
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance(KeyCipher.RSA_TRANSFORMATION, SecurityProvider.getProvider());
        rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA", SecurityProvider.getProvider()).generatePublic(new X509EncodedKeySpec(publicKey)));
        return rsa.doFinal(data);
    }

    /** RSA with KeyCipher's padding; privateKey as PKCS#8 DER. */
    public static byte[] decryptRsa(byte[] data, byte[] privateKey) throws GeneralSecurityException {
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance(KeyCipher.RSA_TRANSFORMATION, SecurityProvider.getProvider());
        rsa.init(javax.crypto.Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA", SecurityProvider.getProvider()).generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
        return rsa.doFinal(data);
    }
}
