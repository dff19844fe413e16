/*
 * Holds one file name in both plain and Base4K-encrypted form, together with the key holder it was
 * encrypted or decrypted with and the FilenameCipher that built it. Each field is set only by the
 * constructor.
 */
package com.zenrodor.java.filename;

import com.zenrodor.java.core.user.model.Key;

/**
 *
 * File name representation.
 *
 */
public class CipherName {
   private String plainName;
   private String encryptedName;
   private Key keyHolder;
   /**
    * Package-visible and final; it is the cipher instance that created this name.
    */
   final FilenameCipher filenameCipher;
   
   /**
    *
    * Instantiate a CipherName.
    *
    */
   public CipherName(FilenameCipher filenameCipher, String plainName, String encryptedName, Key keyHolder) {
      this.filenameCipher = filenameCipher;
      this.plainName = plainName;
      this.encryptedName = encryptedName;
      this.keyHolder = keyHolder;
   };
   
   /**
    *
    * Retrieve plain name
    *
    */
   public String getPlainName() {
      return plainName;
   };
   
   /**
    *
    * Retrieve encrypted name
    *
    */
   public String getEncryptedName() {
      return encryptedName;
   };
   
   /**
    *
    * Retrieve KeyHolder
    *
    */
   public Key getKeyHolder() {
      return keyHolder;
   };
}
