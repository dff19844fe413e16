/*
 * RSA public key kept as PEM text ("-----BEGIN PUBLIC KEY-----", X.509 SubjectPublicKeyInfo),
 * written and read with Bouncy Castle's PEM classes.
 */
package com.zenrodor.java.crypto.keys;

import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.key.KeyValue;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class PemPublicKey implements KeyValue {

    private final String pem;

    public PemPublicKey(String pem) {
        this.pem = pem;
    }

    public static PemPublicKey fromKey(java.security.PublicKey publicKey) throws EncryptionException {
        StringWriter writer = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(publicKey);
        } catch (IOException e) {
            throw new EncryptionException(e.getMessage());
        }
        return new PemPublicKey(writer.toString());
    }

    @Override
    public String asString() {
        return pem;
    }

    /** @return the key for the JCE */
    public java.security.PublicKey toKey() throws EncryptionException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object object = parser.readObject();
            if (!(object instanceof SubjectPublicKeyInfo)) {
                throw new EncryptionException("no PEM public key");
            }
            return new JcaPEMKeyConverter().getPublicKey((SubjectPublicKeyInfo) object);
        } catch (IOException e) {
            throw new EncryptionException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return pem;
    }
}
