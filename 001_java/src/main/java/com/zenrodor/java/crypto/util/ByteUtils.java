/*
 * Static byte helpers of the crypto code: ranges (offset, length), little-endian integers, HMAC,
 * hash, the one-byte key id tag of file names, the per-chunk IV and the licence signature check.
 * The JCE work goes through SecurityProvider's provider; nothing here is a hand-written cipher.
 */
package com.zenrodor.java.crypto.util;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ByteUtils {

    /**
     * Byte order of every integer this class reads or writes (the header's three length fields,
     * the file name counter and the block counter). Chosen once for both parts: little-endian,
     * the only byte order the code names explicitly (its id generation).
     */
    public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * Classpath resource holding the PEM public key that signs licences. The program ships none,
     * so until one is configured no licence signature verifies.
     */
    public static final String LICENSE_PUBLIC_KEY_RESOURCE = "/license/license-public-key.pem";

    /** Signature algorithm of licences. */
    public static final String LICENSE_SIGNATURE_ALGORITHM = "SHA256withRSA";

    protected ByteUtils() {
    }

    /** @return length bytes of src starting at offset */
    public static byte[] subArray(byte[] src, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(src, offset, result, 0, length);
        return result;
    }

    public static byte[] slice(byte[] src, int offset, int length) {
        return subArray(src, offset, length);
    }

    public static byte[] copyOfRange(byte[] src, int offset, int length) {
        return subArray(src, offset, length);
    }

    public static void copy(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    /** @return the 4-byte form of value, in BYTE_ORDER */
    public static byte[] getBytes(int value) {
        return ByteBuffer.allocate(4).order(BYTE_ORDER).putInt(value).array();
    }

    /** @return the int stored at offset, in BYTE_ORDER */
    public static int getInt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 4).order(BYTE_ORDER).getInt();
    }

    /** @return the long stored in the first 8 bytes, in BYTE_ORDER */
    public static long toLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes, 0, 8).order(BYTE_ORDER).getLong();
    }

    /** Constant-time comparison. */
    public static boolean areEqual(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }

    /** @return HMAC-SHA256 of data under key */
    public static byte[] hmac(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        Mac mac = Mac.getInstance("HmacSHA256", SecurityProvider.getProvider());
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** @return SHA-256 of data (32 bytes) */
    public static byte[] hash(byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException {
        return MessageDigest.getInstance("SHA-256", SecurityProvider.getProvider()).digest(data);
    }

    /**
     * One-byte tag of a key holder id, stored in every encrypted file name to pick the candidate
     * keys. Chosen once for both parts: the low byte of the sum of all bytes.
     */
    public static byte checksumByte(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xff;
        }
        return (byte) sum;
    }

    /**
     * IV of data chunk (or file name round) number counter. Chosen once for both parts: the
     * 16-byte iv with counter added to its last 8 bytes (read and written in BYTE_ORDER), then
     * encrypted as one block with AES-ECB under encKey. Deterministic, and different for every
     * counter.
     */
    public static byte[] computeBlockIv(byte[] iv, long counter, byte[] encKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
        ByteBuffer block = ByteBuffer.allocate(16).order(BYTE_ORDER);
        block.put(iv, 0, 16);
        block.putLong(8, block.getLong(8) + counter);
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding", SecurityProvider.getProvider());
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"));
            return aes.doFinal(block.array());
        } catch (javax.crypto.NoSuchPaddingException | javax.crypto.IllegalBlockSizeException | javax.crypto.BadPaddingException e) {
            throw new NoSuchAlgorithmException(e);
        }
    }

    public static byte[] deriveIv(byte[] iv, long counter, byte[] encKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
        return computeBlockIv(iv, counter, encKey);
    }

    /**
     * Checks a licence signature against the licence public key (LICENSE_PUBLIC_KEY_RESOURCE).
     * Without that key, or with a signature that does not match, the answer is false.
     */
    public static boolean verifySignature(byte[] data, byte[] signature) {
        InputStream keyStream = ByteUtils.class.getResourceAsStream(LICENSE_PUBLIC_KEY_RESOURCE);
        if (keyStream == null || data == null || signature == null) {
            return false;
        }
        try (PEMParser parser = new PEMParser(new InputStreamReader(keyStream, StandardCharsets.US_ASCII))) {
            Object pem = parser.readObject();
            if (!(pem instanceof SubjectPublicKeyInfo)) {
                return false;
            }
            PublicKey publicKey = new JcaPEMKeyConverter().getPublicKey((SubjectPublicKeyInfo) pem);
            Signature verifier = Signature.getInstance(LICENSE_SIGNATURE_ALGORITHM, SecurityProvider.getProvider());
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
