/*
 * Encrypts selected string values of an item in place, then forwards the same item downstream.
 * encryptRecursively walks arrays, maps, iterables and public fields tagged with FieldTag, and
 * replaces each String it can reassign with the result of encryptString. Each string's IV is
 * derived from its cleartext and the key's MAC bytes, so equal strings under one key get equal
 * IVs. Any failure is logged and raised as a PipelineException, and the item is not forwarded.
 */
package com.zenrodor.java.analytics.pipeline;

import com.zenrodor.java.analytics.exception.PipelineException;
import com.zenrodor.java.processing.DelegatingProcessor;
import com.zenrodor.java.processing.FieldTag;
import com.zenrodor.java.processing.Processor;
import com.zenrodor.java.util.ArrayUtils;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.crypto.AesCipher;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.crypto.util.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class Encryptor<T> extends DelegatingProcessor<T, T>
{
    private final SymmetricKey keySource;
    /**
     * A single cipher serves all calls, and encryptString sets its IV just before each encryption,
     * so calls on the same Encryptor must not interleave.
     */
    private final Cipher cipher;

    public Encryptor(Processor<T> source, SymmetricKey keySource) throws CryptoException
    {
        super(source);

        this.keySource = keySource;
        cipher = new AesCipher(keySource);
    }

    @Override
    public void process(T item) throws PipelineException
    {
        try
        {
            // Encryption changes the item itself, so downstream stages receive the encrypted
            // values.
            encryptValue(item);
            forwardToDelegate(item);
        }
        catch (Exception e)
        {
            Logger.getAnalytics().errorWithThrowable("encryptor receive", e);
            // The original exception is only logged; the thrown PipelineException carries neither
            // a message nor a cause.
            throw new PipelineException();
        }
    }

    // first 16 bytes of the hash over the cleartext and the key's mac bytes
    private byte[] deriveKey(byte[] cleartext) throws NoSuchProviderException, NoSuchAlgorithmException
    {
        byte[] k_e0 = ByteUtils.hash(ArrayUtils.concat(cleartext, keySource.getMacBytes()));
        byte[] k_e = new byte[16];
        System.arraycopy(k_e0, 0, k_e, 0, k_e.length);
        return k_e;
    }

    private String encryptString(String item) throws NoSuchProviderException, NoSuchAlgorithmException, CryptoException, UnsupportedEncodingException
    {
        final String utf8 = "UTF-8";
        byte[] cleartext = item.getBytes(utf8);
        byte[] keyElement = deriveKey(cleartext);
        // The derived 16 bytes serve as the IV in place of a random one.
        cipher.setIv(keyElement);

        byte[] ciphertext = cipher.encrypt(cleartext);
        // The result is Base64 of the cipher's IV followed by the ciphertext, so the IV travels
        // with the value.
        return Base64.encodeToString(ArrayUtils.concat(cipher.getIv(), ciphertext), Base64.NO_WRAP);
    }

    private void encryptValue(Object obj) throws NoSuchAlgorithmException, CryptoException, NoSuchProviderException, IllegalAccessException, UnsupportedEncodingException
    {
        encryptRecursively(obj);
    }

    @SuppressWarnings("unchecked")
    private void encryptRecursively(Object obj) throws IllegalAccessException, NoSuchAlgorithmException, NoSuchProviderException, CryptoException, UnsupportedEncodingException
    {
        if (obj == null)
        {
            return;
        }

        // String arrays are encrypted element by element in place. This check must come before the
        // Object[] case, which would recurse into each String and leave it unchanged.
        if (obj instanceof String[])
        {
            Object[] a = (Object[]) obj;
            for (int i = 0; i < a.length; ++i)
            {
                a[i] = encryptString((String) a[i]);
            }
            return;
        }

        // Other arrays recurse into each element. String elements found here are not replaced,
        // because the loop variable cannot reassign the array slot.
        if (obj instanceof Object[])
        {
            for (Object item : (Object[]) obj)
            {
                encryptRecursively(item);
            }
            return;
        }

        // Only direct String values are replaced. Keys and non-String values, nested maps
        // included, are left as they are.
        if (obj instanceof Map)
        {
            Map<Object, Object> m = (Map<Object, Object>) obj;
            for (Map.Entry<Object, Object> e : m.entrySet())
            {
                Object val = e.getValue();
                if (val instanceof String)
                {
                    e.setValue(encryptString((String) val));
                }
            }
            return;
        }

        if (obj instanceof Iterable)
        {
            // Lists use a ListIterator so String elements can be replaced in place; other elements
            // are walked recursively.
            Iterator iterator = obj instanceof List ? ((List) obj).listIterator() : ((Iterable) obj).iterator();
            if (iterator instanceof ListIterator)
            {
                ListIterator listIterator = (ListIterator) iterator;
                while (listIterator.hasNext())
                {
                    Object item = listIterator.next();
                    if (item instanceof String)
                    {
                        listIterator.set(encryptString((String) item));
                    }
                    else
                    {
                        encryptRecursively(item);
                    }
                }
                return;
            }

            // Iterables that are not lists, such as sets, only recurse into their elements, so
            // their String elements stay unchanged.
            while (iterator.hasNext())
            {
                encryptRecursively(iterator.next());
            }
            return;
        }

        // getFields returns only public fields, inherited ones included. Only fields tagged with
        // FieldTag are touched, and a tagged non-String value is walked recursively, which reaches
        // a nested object's own tagged fields.
        Field[] fields = obj.getClass().getFields();
        for (Field f : fields)
        {
            if (f.isAnnotationPresent(FieldTag.class))
            {
                if (!f.isAccessible())
                {
                    f.setAccessible(true);
                }

                Object val = f.get(obj);
                if (!(val instanceof String))
                {
                    encryptRecursively(val);
                }
                else
                {
                    f.set(obj, encryptString((String) val));
                }
            }
        }
    }
}
