/*
 * Turns a filename into Base4K text holding a version tag, a one-byte key id, a five-byte
 * truncated HMAC of the plain name and the encrypted name, and turns it back. encryptName builds
 * that layout, and cryptName derives key material from the HMAC and runs two chained encryption
 * passes, the second over reversed chunks. decryptName parses the layout and collects every
 * identity whose id checksum matches the key id. It then tries each key until the HMAC of the
 * recovered name matches.
 */
package com.zenrodor.java.core.encryption.filename;

import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.cipher.CipherDirection;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.crypto.options.MacAlgorithm;
import com.zenrodor.java.crypto.algorithms.PaddingMode;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.crypto.util.ByteUtils;
import com.zenrodor.java.keyserver.membership.Identity;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.keyserver.membership.User;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Filename encryption and decryption.
 *
 */
public class FilenameCipher {
	
	public static final String FILE_EXTENSION = ".bc";
	public static final String EMPTY_SUFFIX = "";

	/** Filename cipher version tag. */
	private static final byte tag = 1;

	/**
	 * Decoded layout: tag at 0, key id at 1, MAC at 2 to 6, payload from 7.
	 */
	private static final int TAG_INDEX = 0;
	private static final int KEY_ID_INDEX = TAG_INDEX + 1;
	private static final int MAC_INDEX = KEY_ID_INDEX + 1;

	private static final int macLength = 5;

	private static final int PAYLOAD_INDEX = MAC_INDEX + macLength;

	private CryptoProvider cipherFactory;
	
	public FilenameCipher(CryptoProvider cipherFactory) {
		this.cipherFactory = cipherFactory;
	}

	/**
	 * Needs valid Base4K after stripping .bc, more than seven decoded bytes and a tag of 1 or the
	 * character '1'; no key is checked.
	 */
	public static boolean isCiphertext(String filename) {
		if (filename.endsWith(FILE_EXTENSION)) {
			filename = filename.substring(0, filename.length() - FILE_EXTENSION.length());
		} else if (filename.endsWith(EMPTY_SUFFIX)) {
			filename = filename.substring(0, filename.length());
		}
		
		
		if (Base4K.isBase4K(filename)) {
			// Never null here, as isBase4K just accepted the same string.
			byte[] decodedBuffer = Base4K.decode(filename);
			
	        if (decodedBuffer.length > PAYLOAD_INDEX && (decodedBuffer[TAG_INDEX] == tag || (char)decodedBuffer[TAG_INDEX] == '1'))
	        	return true;
		}
        
        return false;
	}


	/**
	 * Encrypts and encodes the given name using keys in the given Identity object.
	 * 
	 * @throws CipherException
	 */
	public String encryptName(Identity cryptIdentity, String decryptedName) throws CipherException {	
		try {
			byte[] utf8Data = decryptedName.getBytes("UTF-8");
			
	        ByteArrayOutputStream keyDataOutputStream = new ByteArrayOutputStream();

	        // cipher version
	        keyDataOutputStream.write(tag);

	        // key id
	        keyDataOutputStream.write(ByteUtils.checksumByte(cryptIdentity.getId().getBytes("UTF-8")));

	        // mac
	        byte[] mac = ByteUtils.subArray(ByteUtils.hmac(utf8Data, cryptIdentity.getEncryptedKeyData().getMacBytes()), 0, macLength);
	        // The MAC comes from the plain bytes before cryptName runs, which rewrites its input
	        // array in place, and it seeds that call's key material.
	        keyDataOutputStream.write(mac, 0, mac.length);
	        
			// encrypted payload
	        byte[] encryptedName = cryptName(utf8Data, cryptIdentity.getEncryptedKeyData(), mac, CipherDirection.WRITE);
	        keyDataOutputStream.write(encryptedName, 0, encryptedName.length);

	        byte[] output = Base4K.encode(keyDataOutputStream.toByteArray());

	        String encodedName = new String(output, "UTF-8");
	        
	        return encodedName;
		} catch (Exception e) {
			// Each failure, including those from cryptName, is logged and rethrown with its
			// message.
			Logger.getCore().errorWithThrowable("filename-cipher encode-name", e);
			
			throw new CipherException(e.getMessage());
		}
	}
    
    /**
     * Decodes and decrypts the given name using keys in the given User object.
     * If filename has extension (.bc) in its name, it will be stripped first.
     * 
     * @param encryptedName
     * @param user User object
     * @throws CipherException
     */
    public String decryptName(String encryptedName, User user) throws CipherException {
    	if (encryptedName.endsWith(".bc"))
    		encryptedName = encryptedName.substring(0, encryptedName.length() - ".bc".length());
    	

		if (!Base4K.isBase4K(encryptedName))
			throw new CipherException("No Base4K encoded string: " + encryptedName);

		byte[] cipheredBuffer = Base4K.decode(encryptedName);

		// Seven bytes pass here with an empty payload, and only the numeric tag 1 is accepted,
		// unlike isCiphertext.
		if (cipheredBuffer.length < PAYLOAD_INDEX)
			throw new CipherException("Invalid length: " + encryptedName);

		if (cipheredBuffer[TAG_INDEX] != tag)
			throw new CipherException("Invalid tag: " + encryptedName);

		byte keyId = cipheredBuffer[KEY_ID_INDEX];

		byte[] mac = ByteUtils.subArray(cipheredBuffer, MAC_INDEX, macLength);
		byte[] encryptedPayload = ByteUtils.subArray(cipheredBuffer, PAYLOAD_INDEX, cipheredBuffer.length - PAYLOAD_INDEX);

		List<SymmetricKey> encryptionKeys;
		try {
			// The key id is a single checksum byte, so several identities may match; each is
			// tried.
			encryptionKeys = findKeysById(user, keyId);
		} catch (UnsupportedEncodingException e) {
			Logger.getCore().errorWithThrowable("filename-cipher decode-name", e);
			
			throw new CipherException(e.getMessage());
		}

		if (encryptionKeys.isEmpty()) {
			throw new CipherException("No key for filename decryption");
		}

		// Failures on all but the last key are swallowed so the next key is tried; only the last
		// is logged and rethrown. A wrong key yields other key material and normally fails the MAC
		// check.
		for (int i = 0; i < encryptionKeys.size(); ++i) {
			try {
				// decrypt filename with current key
				SymmetricKey encryptionKey = encryptionKeys.get(i);
				byte[] clearName = cryptName(encryptedPayload, encryptionKey, mac, CipherDirection.READ);

				// verify checksum
				byte[] expectedMac = ByteUtils.subArray(ByteUtils.hmac(clearName, encryptionKey.getMacBytes()), 0, macLength);
				if (!ByteUtils.areEqual(mac, expectedMac))
					throw new CipherException("Wrong Mac!");

				return new String(clearName, "UTF-8");
			} catch (Exception e) {
				if (i == encryptionKeys.size() - 1) {
					Logger.getCore().errorWithThrowable("filename-cipher decode-name", e);
					
					throw new CipherException(e.getMessage());
				}
			}
		}

		throw new CipherException("No key for filename decryption");
    }
    
	/**
	 * First 16 bytes of an HMAC over the stored MAC, keyed with the key's MAC bytes; cryptName
	 * also turns it into the nonce for both IVs.
	 */
	private byte[] deriveKeyMaterial(SymmetricKey key, byte[] initVector)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {

		return ByteUtils.subArray(ByteUtils.hmac(initVector, key.getMacBytes()), 0, 16);
	}

	@SuppressWarnings("resource")
	private byte[] cryptName(byte[] payload, SymmetricKey key, byte[] initVector, CipherDirection mode) throws CipherException {
		try {
			byte[] keyMaterial = deriveKeyMaterial(key, initVector);
			long nonce = ByteUtils.toLong(keyMaterial);

			int payloadLength = payload.length;

			// Undoes the write path in reverse: decrypt with the nonce+1 IV, undo the chaining and
			// reversal, decrypt with the nonce IV, then undo the chaining.
			if (mode == CipherDirection.READ) {
				Cipher cipher = cipherFactory.createCipher(key, keyMaterial, CipherMode.CFB, PaddingMode.NONE);

				
				// With no padding mode, 1 to 16 zero bytes extend the input to a multiple of 16:
				// 20 bytes get 12, and 16 get 16. They follow the real ciphertext, and their
				// output is cut off.
				byte[] padding = new byte[16 - (payloadLength % 16)];

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write(payload, 0, payload.length);
				bos.write(padding, 0, padding.length);
				payload = bos.toByteArray();
				bos.close();


				cipher.setIv(ByteUtils.deriveIv(keyMaterial, nonce+1, key.getEncryptionBytes()));
				byte[] round = ByteUtils.subArray(cipher.decrypt(payload, MacAlgorithm.NONE), 0, payloadLength);

				chainBackward(round);
				reverseChunks(round);


				// zero pad and rediscover payload length
				bos = new ByteArrayOutputStream();
				bos.write(round, 0, round.length);
				bos.write(padding, 0, padding.length);
				round = bos.toByteArray();
				bos.close();
				
				cipher.setIv(ByteUtils.deriveIv(keyMaterial, nonce, key.getEncryptionBytes()));
				round = ByteUtils.subArray(cipher.decrypt(round, MacAlgorithm.NONE), 0, payloadLength);

				chainBackward(round);
				return round;
			}

			// Each encrypt result is cut to payloadLength, dropping any bytes past it such as
			// PKCS5 padding, so ciphertext and name lengths match.
			Cipher cipher = cipherFactory.createCipher(key, keyMaterial, CipherMode.CFB, PaddingMode.PKCS5);

			chainForward(payload);
			cipher.setIv(ByteUtils.deriveIv(keyMaterial, nonce, key.getEncryptionBytes()));
			byte[] round = ByteUtils.subArray(cipher.encrypt(payload, MacAlgorithm.NONE), 0, payloadLength);

			// Reversal and re-chaining bring the end of the first pass to the front of the second,
			// which uses the nonce+1 IV.
			reverseChunks(round);
			chainForward(round);
			cipher.setIv(ByteUtils.deriveIv(keyMaterial, nonce+1, key.getEncryptionBytes()));

			return ByteUtils.subArray(cipher.encrypt(round, MacAlgorithm.NONE), 0, payloadLength);
		} catch (Exception e) {
			Logger.getCore().errorWithThrowable("filename-cipher crypt-name", e);
			
			throw new CipherException(e.getMessage());
		}
	}

	/**
	 * Reverses each 64-byte chunk in place, the last possibly shorter: 70 bytes reverse as 0 to 63
	 * and 64 to 69. Doing it twice restores the array.
	 */
	private void reverseChunks(byte[] data) {
		byte[] reverse = new byte[64];

		int remaining = data.length;
		int offset = 0;

		while (remaining > 0) {
			int chunkLength = Math.min(64, remaining);

			for (int i = 0; i < chunkLength; i++) {
				reverse[i] = data[offset + chunkLength - (i + 1)];
			}

			ByteUtils.copy(reverse, 0, chunkLength, data, offset);
			
			remaining -= chunkLength;
			offset += chunkLength;
		}
	}


	/**
	 * Makes each byte the XOR of itself and all before it: {a, b, c} becomes {a, a^b, a^b^c}.
	 */
	private void chainForward(byte[] data) {
		for (int i = 0; i < (data.length - 1); i++) {
			data[i + 1] ^= data[i];
		}
	}

	/**
	 * Runs from the end so each step still sees the chained byte before it: a^b^c with a^b gives
	 * c, then a^b with a gives b.
	 */
	private void chainBackward(byte[] data) {
		for (int i = (data.length - 1); i > 0; i--) {
			data[i] ^= data[i - 1];
		}
	}


	/**
	 * Returns the key data of each identity whose id checksum equals keyId, in identity order; the
	 * list may be empty.
	 */
	private List<SymmetricKey> findKeysById(User user, byte keyId) throws UnsupportedEncodingException {
		List<SymmetricKey> encryptionKeys = new ArrayList<SymmetricKey>();

		for (Identity identity : user.getIdentities()) {
			if (ByteUtils.checksumByte(identity.getId().getBytes("UTF-8")) == keyId) {
				encryptionKeys.add(identity.getEncryptedKeyData());
			}
		}

		return encryptionKeys;
	}
}
