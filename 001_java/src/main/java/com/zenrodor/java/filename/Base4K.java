package com.zenrodor.java.filename;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Encodes and decodes a byte array to and from an Unicode string. Similar to Base64, it encodes 12 bit
 * into a single Unicode code point.
 *
 */
public class Base4K {
   
   /**
    *
    * Offsets added to the encoded values.
    *
    */
   private static final int PRIMARY_BASE = 24576;  /* 0x6000 */
   private static final int DATA_BASE = 20480;     /* 0x5000 */
   private static final int TAIL_BASE = 16384;     /* 0x4000 */
   private static final int BYTE_RANGE = 256;
   private static final int BLOCK_RANGE = 4096;
   
   /**
    *
    * Encode a Unicode code point as UTF-8 bytes.
    *
    */
   private static byte[] toUtf8Bytes(int codePoint) {      
      if(codePoint > 0xFFFF) {
         return new byte[] {
            (byte) (0xf0 | ((codePoint >> 18) & 0x07)),
            (byte) (0x80 | ((codePoint >> 12) & 0x3f)),
            (byte) (0x80 | ((codePoint >> 6) & 0x3f)),
            (byte) (0x80 | ((codePoint) & 0x3f))
         };
      } else if(codePoint > 0x07FF) {
         return new byte[] {
            (byte) (0xe0 | ((codePoint >> 12) & 0x0f)),
            (byte) (0x80 | ((codePoint >> 6) & 0x3f)),
            (byte) (0x80 | ((codePoint) & 0x3f))
         };
      } else if(codePoint > 0x7F) {
         return new byte[] {
              (byte) (0xc0 | ((codePoint >> 6) & 0x1f)),
              (byte) (0x80 | ((codePoint) & 0x3f))
         };
      } else {
         return new byte[] {
            (byte) (0x00 | ((codePoint) & 0x7f))
         };
      }
   };

   /**
    *
    * Decode Unicode code point.
    *
    */
   private static int decodeCodePoint(byte[] bytes, int pos, int count) {
      int i = 0;
      
      switch (count) {
         case 4:
            i |= ((0x07 & bytes[pos]) << 18) | ((0x3f & bytes[pos + 1]) << 12) | ((0x3f & bytes[pos + 2]) << 6) | (0x3f & bytes[pos + 3]);
            break;
         case 3:
            i |= ((0x0f & bytes[pos]) << 12) | ((0x3f & bytes[pos + 1]) << 6) | (0x3f & bytes[pos + 2]);
            break;
         case 2:
            i |= ((0x1f & bytes[pos]) << 6) | (0x3f & bytes[pos + 1]);
            break;
         case 1:
            i |= bytes[pos];
            break;
      }
      
      return i;
   };

   /**
    *
    * Adding each 12 bit of the byte array to 0x5000 to get the corresponding Unicode codepoints.
    * The remaining tail byte or nibble is added to 0x4000.
    *
    */
   public static byte[] encode(byte[] bytes) throws IOException {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      
      for (int i = 0; i < (bytes.length << 1) - 2; i += 3) {
         int codePoint;
         
         if(i % 2 == 0) {
            codePoint = (bytes[i / 2] << 4);
            codePoint |= (bytes[(i / 2) + 1] >>> 4) & 0x0f;
         } else {
            codePoint = (bytes[i / 2] << 8);
            codePoint |= bytes[(i / 2) + 1] & 0xff;
         }
         
         codePoint &= 0x0fff;
         codePoint += DATA_BASE;
         
         byteStream.write(toUtf8Bytes(codePoint));
      }
      
      if ((bytes.length << 1) % 3 == 2) {
         int codePoint = bytes[bytes.length - 1] & 0xff;
         codePoint += TAIL_BASE;
         byteStream.write(toUtf8Bytes(codePoint));
         
      } else if ((bytes.length << 1) % 3 == 1) {
         int codePoint = bytes[bytes.length - 1] & 0x0f;
         codePoint += TAIL_BASE;
         byteStream.write(toUtf8Bytes(codePoint));
      }
      
      return byteStream.toByteArray();
   };

   /**
    *
    * Decode Base4K string. Return null if not a Base4K string and an empty
    * array if UTF-8 is not supported. Returns byte array otherwise.
    *
    */
   public static byte[] decode(String encoded) {
      try {
         return decode(encoded.getBytes("UTF-8"));
      } catch(UnsupportedEncodingException e) {
         return new byte[] {};
      }
   };

   /**
    *
    * Decode Base4K byte array . Return null if not a Base4K string.
    * Returns byte array otherwise.
    *
    */
   public static byte[] decode(byte[] bytes) {
      byte[] byteArray = decodeWithBase(bytes, PRIMARY_BASE);
      
      if(byteArray == null) {
         byteArray = decodeWithBase(bytes, DATA_BASE);
      }
      
      return byteArray;
   };
   
   /**
    *
    * Decode with the given base for the data code points. Returns null if a code point
    * is outside that range and is not a valid tail.
    *
    */
   private static byte[] decodeWithBase(byte[] bytes, int base) {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      List<Integer> codePoints = new ArrayList<>();
      
      int pos = 0;
      
      while(pos < bytes.length) {
         int count = 0;
         
         if ((bytes[pos] & 0x80) == 0) {
            count = 1;
         } else if ((bytes[pos] & 0x20) == 0) {
            count = 2;
         } else if ((bytes[pos] & 0x10) == 0) {
            count = 3;
         } else {
            count = 4;
         }           
         
         if(pos + count > bytes.length) {
            return null;
         }
         
         int codePoint = decodeCodePoint(bytes, pos, count);
         
         pos = pos + count;
         
         if(codePoint < base || codePoint >= base + BLOCK_RANGE) {
            if(pos < bytes.length || (codePoint < TAIL_BASE || codePoint >= TAIL_BASE + BYTE_RANGE)) {
               return null;
            }                
         }
         
         codePoints.add(codePoint);
      }
      
      Integer[] integerArray = codePoints.toArray(new Integer[]{});      

      for (int i = 0; i < integerArray.length; i++) {
         if(integerArray[i] >= base) {
            integerArray[i] -= base;
            
            if(i % 2 == 0) {
               byteStream.write((byte)(integerArray[i] >>> 4));
            } else {
               int prefix = (integerArray[i - 1] << 4);
               int suffix = (integerArray[i] & 0x0f00) >>> 8;
               
               byteStream.write((byte)(prefix | suffix));
               byteStream.write((byte)(int)integerArray[i]);
            }
         } else {
            integerArray[i] -= TAIL_BASE;
            
            if(i % 2 == 0) {
               byteStream.write((byte)(int)integerArray[i]);
            } else {
               int prefix = (integerArray[i - 1] << 4);
               int suffix = (integerArray[i] & 0x00f);
               
               byteStream.write((byte)(prefix | suffix));
            }
            
            break;
         }
      }
      
      return byteStream.toByteArray();
   };
   
   /**
    *
    * Derive if string was encoded by this class.
    *
    */
   public static boolean isBase4K(String string) {
      try {
         return decode(string.getBytes("UTF-8")) != null;
      } catch(Exception e) {
         return false;
      }
   };
   
}
