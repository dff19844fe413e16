/*
 * Encrypts file names under a key holder's account and encodes the bytes as a Base4K string, then
 * reverses that for a user by trying each of their key holders whose one-byte ID tag matches. The
 * decoded layout is a format tag byte, the ID tag byte, a five-byte MAC of the plain UTF-8 bytes,
 * and then ciphertext exactly as long as those plain bytes. The truncated MAC both checks the
 * result and seeds the per-name key, so decryption can only verify after decrypting. crypt runs
 * two CFB passes with neighbouring counter IVs, and its READ branch undoes the WRITE steps in
 * reverse order.
 */
package com.zenrodor.java.filename;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.user.model.Key;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.crypto.cipher.CipherDirection;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.crypto.cipher.CipherPadding;
import com.zenrodor.java.crypto.options.MacAlgorithm;
import com.zenrodor.java.crypto.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Handles name encryption and decryption.
 *
 */
public class FilenameCipher {
   
   /**
    * Zero offset used by the slices and stream writes that start at the beginning of an array.
    */
   public static final int FORMAT_START = 0;
   /**
    * Format byte written first by encryptName and compared first by decryptName.
    */
   public static final byte tag = 1;
   public static final int ID_OFFSET = 1;
   public static final int MAC_OFFSET = 2;
   public static final int macLength = 5;
   /**
    * Ciphertext starts after 1 tag byte, 1 ID byte and the 5 MAC bytes at offsets 2 to 6, so any
    * decoded name shorter than 7 bytes is rejected.
    */
   public static final int DATA_OFFSET = 7;

   private EncryptionService provider;
   
   /**
    *
    * Initialize with EncryptionService provider.
    *
    */
   public FilenameCipher(EncryptionService provider) {
      this.provider = provider;
   }
   
   /**
    *
    * Encrypt a plain name with the key holder's account and encode the result as Base4K.
    *
    */
   public CipherName encryptName(Key keyHolder, String plainName) throws CipherException {
      try {
         byte[] data = plainName.getBytes("UTF-8");

         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

         byteStream.write(tag);
         
         // The one-byte ID tag lets decryptName narrow the user's key holders before trying any
         // decryption.
         byteStream.write(ByteUtil.computeIdTag(keyHolder.getId().getBytes("UTF-8")));
         
         // The MAC must be taken over the plain bytes before crypt runs, because crypt XORs data
         // in place.
         byte[] byteArray = ByteUtil.computeMac(data, keyHolder.getAccount().getKey());
         byteArray = ByteUtil.slice(byteArray, FORMAT_START, macLength);

         byteStream.write(byteArray, FORMAT_START, byteArray.length);           

         // The same five MAC bytes must reach crypt on decryption, since the per-name key is
         // derived from them.
         byteArray = crypt(data, keyHolder.getAccount(), byteArray, CipherDirection.WRITE);

         byteStream.write(byteArray, FORMAT_START, byteArray.length);

         // For example, a 10-byte name gives 7 header bytes plus 10 cipher bytes, so 17 bytes are
         // Base4K-encoded.
         byteArray = Base4K.encode(byteStream.toByteArray());
         
         return new CipherName(this, plainName, new String(byteArray, "UTF-8"), keyHolder);
         
      } catch (Exception exception) {
         // Any failure, including stream or encoding errors, is logged and rethrown as a
         // CipherException carrying only the message.
         Logger.getCore().errorWithException("filename-cipher encode-name", exception);
         throw new CipherException(exception.getMessage());
      }
   };

   /**
    *
    * Check for correct tag and Base4K. Extract messageAuthenticationCode and data.
    * Cycle through keyHolders and try to decrypt.
    *
    */
   public CipherName decryptName(String encryptedName, User user) throws CipherException {
      if(!Base4K.isBase4K(encryptedName)) {
         throw new CipherException("No Base4K encoded string: " + encryptedName);
      }
      
      // Not null here, because isBase4K has already decoded the same string successfully.
      byte[] byteArray = Base4K.decode(encryptedName);
      
      if(byteArray.length < DATA_OFFSET) {
         throw new CipherException("Name too short: " + encryptedName);
      }
      
      if(byteArray[0] != tag) {
         throw new CipherException("Invalid tag: " + encryptedName);
      }
      
      // This local holds the ID tag and shadows the format tag field for the rest of the method.
      byte tag = byteArray[ID_OFFSET];
      byte[] messageAuthenticationCode = ByteUtil.slice(byteArray, MAC_OFFSET, macLength);
      // Empty when the decoded bytes are exactly 7 long.
      byte[] data = ByteUtil.slice(byteArray, DATA_OFFSET, byteArray.length - DATA_OFFSET);               
      
      List<Key> keyHolders;
      try {
         keyHolders = getKeyHolders(user, tag);
         
      } catch (UnsupportedEncodingException exception) {
         Logger.getCore().errorWithException("filename-cipher decode-name", exception);
         throw new CipherException(exception.getMessage());
      }
      
      if(keyHolders.isEmpty()) {
         throw new CipherException("No keyHolders for filename decryption");
      }

      // Several holders can share a one-byte ID tag, so each candidate is tried in turn. A MAC
      // mismatch throws and is caught, and only the failure of the last candidate escapes.
      for(int i = 0; i < keyHolders.size(); i++) {
         try {
            Key keyHolder = keyHolders.get(i);

            Account account = keyHolder.getAccount();
            // If the last candidate has no account, the loop ends without a match and falls
            // through to the final throw.
            if(account == null) continue;

            byte[] output = crypt(data, account, messageAuthenticationCode, CipherDirection.READ);

            // With a wrong key the decrypted bytes differ, so their truncated MAC will not match
            // the stored one.
            byte[] mac = ByteUtil.computeMac(output, account.getKey());
            mac = ByteUtil.slice(mac, 0, macLength);
            
            if(!ByteUtil.constantTimeEquals(messageAuthenticationCode, mac)) {
               throw new CipherException("Wrong Mac!");
            } else {
               return new CipherName(this, new String(output, "UTF-8"), encryptedName, keyHolder);
            }
         } catch (Exception exception) {      
            if (i != keyHolders.size() - 1) continue;

            Logger.getCore().errorWithException("filename-cipher decode-name", exception);
            throw new CipherException(exception.getMessage());
         }
      }
      
      throw new CipherException("No key for filename decryption");     
   };     
       
   /**
    *
    * Derive a 128 bit key from the MAC of the given bytes with the account key.
    *
    */
   private byte[] deriveKey(Account account, byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
      // Keyed with the account key over the five MAC bytes, then cut to the first 16 bytes, which
      // makes a 128-bit key.
      byte[] byteArray = ByteUtil.computeMac(iv, account.getKey());
      return ByteUtil.slice(byteArray, 0, 16);
   };
   
   /**
    *
    * Derive a key from the MAC and the account key and read the counter from it.
    * Two CFB passes with counter based IVs, with xor chaining and reversal of
    * 64 byte blocks between them. Each pass is cut down to the input length.
    *
    */
   private byte[] crypt(byte[] data, Account account, byte[] mac, CipherDirection cipherDirection) throws CipherException {
      try {
         byte[] derivedKey = deriveKey(account, mac);
         
         // Both IVs are built from the derived key, this counter and the account IV. Encryption
         // uses counter for the first pass and counter plus one for the second.
         long counter = ByteUtil.readCounter(derivedKey);
         // output starts as the caller's array, so xorForward in the WRITE branch changes the
         // caller's data in place.
         byte[] output = data;
         
         int length = output.length;
         
         if(cipherDirection == CipherDirection.READ) {
            SymmetricCipher symmetricCipher = provider.createCipher(account, derivedKey, CipherMode.CFB, CipherPadding.NONE);
            
            // Adds 1 to 16 zero bytes to reach whole blocks. For example, length 20 gets 12 bytes
            // (32 total), and length 32 gets 16 (48 total). In CFB the first length plain bytes
            // depend only on the preceding ciphertext, so the padding does not change them.
            byte[] padding = new byte[16 - (length % 16)];

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byteStream.write(output, FORMAT_START, output.length);
            byteStream.write(padding, FORMAT_START, padding.length);

            byte[] firstPassInput = byteStream.toByteArray();
            byteStream.close();

            // Decryption starts by undoing the second encryption pass, which used counter plus
            // one.
            symmetricCipher.setIv(ByteUtil.buildCounter(derivedKey, counter + 1, account.getIv()));

            output = symmetricCipher.decrypt(firstPassInput, MacAlgorithm.NONE);        
            output = ByteUtil.slice(output, FORMAT_START, length);          
            
            // Undoes the second xorForward, then reverseChunks restores the order, since reversing
            // each block twice is the identity.
            xorBackward(output);
            reverseChunks(output);

            byteStream = new ByteArrayOutputStream();
            byteStream.write(output, FORMAT_START, output.length);
            byteStream.write(padding, FORMAT_START, padding.length);
            byte[] secondPassInput = byteStream.toByteArray();
            byteStream.close();           

            // Undoes the first encryption pass, which used the plain counter.
            symmetricCipher.setIv(ByteUtil.buildCounter(derivedKey, counter, account.getIv()));

            output = symmetricCipher.decrypt(secondPassInput, MacAlgorithm.NONE);
            output = ByteUtil.slice(output, FORMAT_START, length);
            
            // Undoes the xorForward applied before the first encryption pass.
            xorBackward(output);                                  
         } else {
            // PKCS5 makes the ciphertext longer than the input, so each pass is sliced back to the
            // plain length.
            SymmetricCipher symmetricCipher = provider.createCipher(account, derivedKey, CipherMode.CFB, CipherPadding.PKCS5);
            
            // Running XOR: for example, [a, b, c] becomes [a, a^b, a^b^c], so each later byte
            // depends on all earlier ones.
            xorForward(output);
            
            symmetricCipher.setIv(ByteUtil.buildCounter(derivedKey, counter, account.getIv()));

            output = symmetricCipher.encrypt(output, MacAlgorithm.NONE);
            output = ByteUtil.slice(output, FORMAT_START, length);         
            
            reverseChunks(output);
            xorForward(output);

            symmetricCipher.setIv(ByteUtil.buildCounter(derivedKey, counter + 1, account.getIv()));

            output = symmetricCipher.encrypt(output, MacAlgorithm.NONE);
            output = ByteUtil.slice(output, FORMAT_START, length);
         }

         return output;         
      } catch (Exception exception) {
         Logger.getCore().errorWithException("filename-cipher crypt-name", exception);
         throw new CipherException(exception.getMessage());
      }
   };
   
   /**
    * Reverses the bytes of each 64-byte block in place, with a shorter final block reversed on its
    * own. For example, 70 bytes reverse as 0 to 63 and 64 to 69. Empty input is left unchanged.
    */
   private void reverseChunks(byte[] data) {
      int chunkLength = 64;
      byte[] chunk = new byte[chunkLength];
      int len = data.length;
      int pos = 0;

      while(len > 0) {
         int appendLength = Math.min(chunkLength, len);
         for(int i = 0; i < appendLength; i++) {
            chunk[i] = data[pos + appendLength - (i + 1)];
         }
         
         // The chunk buffer is reused, and only its first appendLength bytes are copied back.
         ByteUtil.copyInto(chunk, FORMAT_START, appendLength, data, pos);
         len -= appendLength;
         pos += appendLength;
      }
   };
   
   private void xorForward(byte[] data) {
      for (int i = 0; i < data.length - 1; i++) {
         // xor to the right
         data[i + 1] ^= data[i];
      }
   };

   /**
    * Runs from the end downward, so data[i - 1] still holds its forward value when used. This
    * turns [a, a^b, a^b^c] back into [a, b, c].
    */
   private void xorBackward(byte[] data) {
      for (int i = data.length - 1; i > 0; i--) {
         // xor to the left
         data[i] ^= data[i - 1];
      }
   };
   
   /**
    *
    * KeyHolders that match with the ID tag.
    *
    */
   private List<Key> getKeyHolders(User user, byte tag) throws UnsupportedEncodingException {
      // Keeps the order of the user's key holders, which sets the order in which decryptName tries
      // them.
      List<Key> list = new ArrayList<>();
      
      for(Key keyHolder : user.getKeyHolders()) {
         byte tmpTag = ByteUtil.computeIdTag(keyHolder.getId().getBytes("UTF-8"));
         
         if(tmpTag == tag) {
            list.add(keyHolder);
         }
      }
      
      return list;
   };
}
