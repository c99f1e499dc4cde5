/*
 * Converts OPC UA Variant values to and from little-endian byte arrays for the Allen-Bradley
 * transport, and also provides bit-mask and word-swap helpers. Writes go through
 * getBytesFromValue, which coerces the Variant to a Java type and passes it to a getValueBytes
 * overload. Reads go through getValueFromBytes, which checks the byte count and rebuilds the
 * value, or tests it against a bit mask. Strings are stored with adjacent characters swapped in
 * pairs and padded to an even length, and getStringFromBytes undoes this. Every method is static
 * and no state is shared.
 */
package com.garvozo.xopc.drivers.allenbradley.transport;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;

import java.nio.ByteBuffer;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class ABByteUtilities {

   /**
    * Coerces the Variant's value to the Java type that matches dataType and encodes it least
    * significant byte first; any type without a case returns null. For example, Int16 -2 becomes
    * {0xFE, 0xFF}.
    */
   public static byte[] getBytesFromValue(Variant sourceValue, OpcUaDataType dataType) throws Exception {

      int i32;

      switch (dataType) {
         case Int16: {

            short i16 = (Short) TypeUtilities.coerceGeneric(sourceValue.getValue(), Short.class);
            return ABByteUtilities.getValueBytes(i16, 2);
         }

         case UInt16: {

            // The mask keeps only the low 16 bits, so 70000 becomes 4464 (0x1170) and is written
            // as {0x70, 0x11}.
            int ui16 = (Integer) TypeUtilities.coerceGeneric(sourceValue.getValue(), Integer.class) & 0xFFFF;
            return ABByteUtilities.getValueBytes(ui16, 2);
         }

         case Int32: {

            i32 = (Integer) TypeUtilities.coerceGeneric(sourceValue.getValue(), Integer.class);
            return ABByteUtilities.getValueBytes(i32, 4);
         }

         case UInt32: {

            // UInt32 is coerced to Long so values up to 4294967295 fit, and only the low 4 bytes
            // are written.
            long ui32 = (Long) TypeUtilities.coerceGeneric(sourceValue.getValue(), Long.class);
            return ABByteUtilities.getValueBytes(ui32, 4);
         }

         case Int64: {

            long i64 = (Long) TypeUtilities.coerceGeneric(sourceValue.getValue(), Long.class);
            return ABByteUtilities.getValueBytes(i64, 8);
         }

         case Float: {

            float f = (Float) TypeUtilities.coerceGeneric(sourceValue.getValue(), Float.class);

            // NaN and infinities are rejected; a finite float is written as its raw bits, so 1.0f
            // (0x3F800000) becomes {0x00, 0x00, 0x80, 0x3F}.
            if (Float.isNaN(f)) {
               throw new IllegalArgumentException("Float value is not a number.");
            } else if (Float.isInfinite(f)) {
               throw new IllegalArgumentException("Float value is infinite.");
            } else {
               return ABByteUtilities.getValueBytes(Float.floatToRawIntBits(f), 4);
            }
         }

         case String: {
            String s = (String) TypeUtilities.coerceGeneric(sourceValue.getValue(), String.class);
            // Strings on this path are always written in the pair-swapped layout.
            return ABByteUtilities.getValueBytes(s, true);
         }

         case Boolean: {

            boolean b = (Boolean) TypeUtilities.coerceGeneric(sourceValue.getValue(), Boolean.class);
            return ABByteUtilities.getValueBytes(b);
         }

         // we gotta do a little extra value checking here
         case SByte: {

            // Coerces to Short rather than Byte so that out-of-range input can be detected before
            // narrowing; -1 is written as {0xFF}.
            Short sInt8Value = (Short) TypeUtilities.coerceGeneric(sourceValue.getValue(), Short.class);

            if (sInt8Value < Byte.MIN_VALUE) {
               throw new IllegalArgumentException(BundleUtil.get().getString("SByte.Underflow", Byte.MIN_VALUE));
            } else if (sInt8Value > Byte.MAX_VALUE) {
               throw new IllegalArgumentException(BundleUtil.get().getString("SByte.Overflow", Byte.MAX_VALUE));
            }

            return ABByteUtilities.getValueBytes((int) sInt8Value, 1);
         }

         default: {
            return null;
         }
      }
   }


   /**
    * Encodes a boolean as a bit pattern across a byteSize-byte field: true writes bitMask and
    * false writes zero, and every other bit in the field is written as zero. For example, byteSize
    * 2 with mask 0x0100 and true gives {0x00, 0x01}.
    */
   public static byte[] getBytesFromValue(Variant sourceValue, int byteSize, long bitMask) {

      boolean bv = (Boolean) TypeUtilities.coerceGeneric(sourceValue.getValue(), Boolean.class);
      long bv_long = bv ? bitMask : 0;

      return ABByteUtilities.getValueBytes(bv_long, byteSize);

   }


   /**
    * Byte ndx takes bits ndx*8 to ndx*8+7, so the output is little-endian; 0x1234 with 2 bytes
    * becomes {0x34, 0x12}, and the higher bits are dropped when numBytes is small.
    */
   public static byte[] getValueBytes(final int value, final int numBytes) {
      final byte[] bytes = new byte[numBytes];
      for (int ndx = 0; ndx < numBytes; ndx++) {
         bytes[ndx] = (byte) ((value >> (ndx * 8)) & 0xFF);
      }
      return bytes;
   }

   /**
    * Long version of the little-endian encoder, used for 8-byte values and for unsigned 32-bit
    * values held in a long.
    */
   public static byte[] getValueBytes(final long value, final int numBytes) {
      final byte[] bytes = new byte[numBytes];
      for (int ndx = 0; ndx < numBytes; ndx++) {
         bytes[ndx] = (byte) ((value >> (ndx * 8)) & 0xFF);
      }
      return bytes;
   }

   public static byte[] getValueBytes(boolean value) {
      byte[] bytes = new byte[1];
      bytes[0] = (byte) (value ? 1 : 0);
      return bytes;
   }

   /**
    * When swapping, each output pair holds the odd-index character first and then the even-index
    * one, and an odd length is padded with a zero. For "ABC": length 4, with bytes {'B', 'A', 0,
    * 'C'}. Each char is narrowed to its low 8 bits.
    */
   public static byte[] getValueBytes(String value, boolean useByteSwap) {

      final int len = value.length();
      byte[] bytes = null;

      if (useByteSwap) {
         int bytesLen = (len % 2 == 0) ? len : len + 1;
         bytes = new byte[bytesLen];
         for (int ndx = 0; ndx < bytesLen; ndx++) {
            if (ndx % 2 == 0) {
               bytes[ndx] = (byte) (ndx + 1 < len ? value.charAt(ndx + 1) : 0);
            } else {
               bytes[ndx] = (byte) (ndx - 1 < len ? value.charAt(ndx - 1) : 0);
            }
         }
      } else {
         bytes = new byte[len];
         for (int ndx = 0; ndx < len; ndx++) {
            bytes[ndx] = (byte) value.charAt(ndx);
         }
      }

      return bytes;
   }

   /**
    * Any failure in coercion or encoding, including a null value, returns an empty array instead
    * of throwing.
    */
   public static byte[] getValueBytes(final Variant value, final boolean useByteSwap) {

      try {
         final String stringValue = (String) TypeUtilities.coerceGeneric(value.getValue(), String.class);
         return ABByteUtilities.getValueBytes(stringValue, useByteSwap);
      } catch (final Throwable ignored) {
      }
      return new byte[0];
   }

   /**
    * Cuts the string to maxLen characters before encoding, so the swapped output is at most maxLen
    * rounded up to an even number.
    */
   public static byte[] getValueBytes(final Variant value, final boolean useByteSwap, final int maxLen) {

      try {
         final String stringValue = (String) TypeUtilities.coerceGeneric(value.getValue(), String.class);
         if (stringValue.length() > maxLen) {
            return ABByteUtilities.getValueBytes(stringValue.substring(0, maxLen), useByteSwap);
         } else {
            return ABByteUtilities.getValueBytes(stringValue, useByteSwap);
         }
      } catch (final Throwable ignored) {
      }
      return new byte[0];
   }


   /**
    * Passes Integer.MAX_VALUE as the length, so decoded strings are never truncated.
    */
   public static Variant getValueFromBytes(byte[] bytes, OpcUaDataType driverType) {
      return ABByteUtilities.getValueFromBytes(bytes, Integer.MAX_VALUE, driverType);
   }

   /**
    * Each fixed-size case checks the minimum byte count and reads little-endian, ignoring any
    * extra bytes. Every exception, including the length checks and a null array, is caught and
    * turns into null, the same result as an unsupported type.
    */
   public static Variant getValueFromBytes(byte[] bytes, int variableLength, OpcUaDataType driverType) {

      try {
         switch (driverType) {
            case Int16:

               if (bytes.length < 2) {
                  throw new IllegalArgumentException(
                      String.format("Int16: bytes.length (%s) < 2", bytes.length)
                  );
               }

               // Masking each shifted byte stops the sign extension of the byte from spreading;
               // the short cast restores the sign, so {0xFE, 0xFF} gives 0xFFFE, which is -2.
               return new Variant((short) ((bytes[0] & 0x00FF) | (bytes[1] << 8 & 0xFF00)));

            case UInt16:

               if (bytes.length < 2) {
                  throw new IllegalArgumentException(
                      String.format("UInt16: bytes.length (%s) < 2", bytes.length)
                  );
               }

               // Without the short cast, the result stays a non-negative int: {0xFE, 0xFF} gives
               // 65534.
               return new Variant((bytes[0] & 0x00FF) | (bytes[1] << 8 & 0xFF00));

            case Int32:

               if (bytes.length < 4) {
                  throw new IllegalArgumentException(
                      String.format("Int32: bytes.length (%s) < 4", bytes.length)
                  );
               }

               return new Variant(((bytes[0] & 0x000000FF) | (bytes[1] << 8 & 0x0000FF00) | (bytes[2] << 16 & 0x00FF0000) | (bytes[3] << 24 & 0xFF000000)));

            case UInt32:

               if (bytes.length < 4) {
                  throw new IllegalArgumentException(
                      String.format("UInt32: bytes.length (%s) < 4", bytes.length)
                  );
               }

               // The int is widened and masked with 0xFFFFFFFFL to drop the sign, so {0xFF, 0xFF,
               // 0xFF, 0xFF} gives 4294967295.
               return new Variant((long) ((bytes[0] & 0x000000FF) | (bytes[1] << 8 & 0x0000FF00) | (bytes[2] << 16 & 0x00FF0000) | (bytes[3] << 24 & 0xFF000000)) & 0xFFFFFFFFL);

            case Int64:

               if (bytes.length < 8) {
                  throw new IllegalArgumentException(
                      String.format("Int64: bytes.length (%s) < 8", bytes.length)
                  );
               }

               // Each byte is cast to long before shifting, because an int shift of 32 or more
               // bits would wrap around.
               return new Variant((
                   (bytes[0] & 0x00000000000000FFL) | ((long) bytes[1] << 8 & 0x000000000000FF00L) | ((long) bytes[2] << 16 & 0x0000000000FF0000L) | ((long) bytes[3] << 24 & 0x00000000FF000000L) |
                       ((long) bytes[4] << 32 & 0x000000FF00000000L) | ((long) bytes[5] << 40 & 0x0000FF0000000000L) | ((long) bytes[6] << 48 & 0x00FF000000000000L) | ((long) bytes[7] << 56 & 0xFF00000000000000L)));

            case Float:

               if (bytes.length < 4) {
                  throw new IllegalArgumentException(
                      String.format("Float: bytes.length (%s) < 4", bytes.length)
                  );
               }

               return new Variant(Float.intBitsToFloat((bytes[0] & 0x000000FF) | (bytes[1] << 8 & 0x0000FF00) | (bytes[2] << 16 & 0x00FF0000) | (bytes[3] << 24 & 0xFF000000)));

            case String:
               return new Variant(ABByteUtilities.getStringFromBytes(bytes, variableLength, true));

            case Boolean:

               if (bytes.length < 1) {
                  throw new IllegalArgumentException(
                      String.format("Boolean: bytes.length (%s) < 1", bytes.length)
                  );
               }

               return new Variant(bytes[0] != 0);

            case SByte:

               if (bytes.length < 1) {
                  throw new IllegalArgumentException(
                      String.format("Byte: bytes.length (%s) < 1", bytes.length)
                  );
               }

               // Kept as a signed Byte, so 0xFF reads as -1.
               return new Variant(bytes[0]);

            default:
               return null;
         }
      } catch (Exception e) {
         return null;
      }
   }


   /**
    * Returns true if any masked bit is set. The 2-byte and 4-byte forms are sign-extended to long,
    * so mask bits above the field width repeat its top bit. Unlike the other reader, failures are
    * thrown as IllegalArgumentException rather than returned as null.
    */
   public static Variant getValueFromBytes(byte[] bytes, OpcUaDataType driverType, long bitMask) {
      // everything is done in long just for convenience
      long value;

      try {
         if (bytes.length == 2) {
            value = ((short) ((bytes[0] & 0x00FF) | (bytes[1] << 8 & 0xFF00)));
         } else if (bytes.length == 4) {
            value = ((bytes[0] & 0x000000FF) | (bytes[1] << 8 & 0x0000FF00) | (bytes[2] << 16 & 0x00FF0000) | (bytes[3] << 24 & 0xFF000000));
         } else if (bytes.length == 8) {
            value = ((bytes[0] & 0x00000000000000FFL) | ((long) bytes[1] << 8 & 0x000000000000FF00L) |
                ((long) bytes[2] << 16 & 0x0000000000FF0000L) | ((long) bytes[3] << 24 & 0x00000000FF000000L) |
                ((long) bytes[4] << 32 & 0x000000FF00000000L) | ((long) bytes[5] << 40 & 0x0000FF0000000000L) |
                ((long) bytes[6] << 48 & 0x00FF000000000000L) | ((long) bytes[7] << 56 & 0xFF00000000000000L));
         } else if (bytes.length == 1) {
            value = bytes[0];
         } else {
            throw new IllegalArgumentException("bytes.length=" + bytes.length + "; expected 1, 2, 4, or 8");
         }
      } catch (Exception e) {
         throw new IllegalArgumentException(e);
      }

      return new Variant(!((value & bitMask) == 0));
   }


   /**
    * Decodes the bytes and then keeps at most the first length characters.
    */
   public static String getStringFromBytes(final byte[] bytes, int length, final boolean useByteSwap) {

      String value = ABByteUtilities.getStringFromBytes(bytes, useByteSwap);
      if (value.length() > length) {
         value = value.substring(0, length);
      }
      return value;
   }


   /**
    * In swapped mode, an even-index byte is appended and an odd-index byte is inserted in front of
    * the byte before it, which restores the original order. Zero bytes are skipped, not treated as
    * an end. For {'B', 'A', 0, 'C'}: "B", then "AB", then the zero is skipped, then "ABC".
    * Unswapped decoding stops at the first zero.
    */
   public static String getStringFromBytes(final byte[] bytes, final boolean useByteSwap) {

      StringBuffer buffer = new StringBuffer(bytes.length);

      if (useByteSwap) {

         for (int ndx = 0; ndx < bytes.length; ndx++) {

            if (bytes[ndx] != 0) {
               if (ndx % 2 == 0) {
                  buffer.append((char) bytes[ndx]);
               } else {
                  buffer.insert(ndx - 1, (char) bytes[ndx]);
               }
            }
         }
      } else {
         for (int ndx = 0; ndx < bytes.length && bytes[ndx] != 0; ndx++) {
            buffer.append((char) bytes[ndx]);
         }
      }

      return buffer.toString();
   }


   /**
    * Bit numbers of 64 or above give mask 0, which reads as false in the mask-testing methods.
    */
   public static long toMask(final int bitNumber) {
      if (bitNumber < 64) {
         return 1L << bitNumber;
      } else {
         return 0;
      }
   }

   /**
    * Finds the index of the lowest set bit; 0x28 gives lowestOneBit 0x08, which gives 3. The mask
    * must be nonzero, since with zero the loop never finds a set bit to stop at.
    */
   public static int toBitNumber(long mask) {

      long shiftMask = Long.lowestOneBit(mask);
      int bitNumber = 0;

      while ((shiftMask & 1) == 0) {
         shiftMask >>= 1;
         bitNumber++;
      }

      return bitNumber;
   }


   /**
    * For signed types the mask is narrowed to the value's width, so mask bits above that width are
    * dropped. Unsigned types are widened to long first. For example, Int16 0x0101 with mask 0x0100
    * gives true. Unlisted types are returned unchanged rather than as a Boolean.
    */
   public static Variant applyMask(final Variant value, final long mask) {

      final OpcUaDataType dataType = value.getDataTypeId().map(OpcUaDataType::fromNodeId).orElse(null);

      if (dataType == OpcUaDataType.SByte) {
         return new Variant(((Byte) value.getValue() & (byte) mask) != 0);
      } else if (dataType == OpcUaDataType.Int16) {
         return new Variant(((Short) value.getValue() & (short) mask) != 0);
      } else if (dataType == OpcUaDataType.Int32) {
         return new Variant(((Integer) value.getValue() & (int) mask) != 0);
      } else if (dataType == OpcUaDataType.Int64) {
         return new Variant(((Long) value.getValue() & mask) != 0);
      } else if (dataType == OpcUaDataType.Byte) {
         return new Variant((((Number) value.getValue()).longValue() & mask) != 0);
      } else if (dataType == OpcUaDataType.UInt16) {
         return new Variant((((Number) value.getValue()).longValue() & mask) != 0);
      } else if (dataType == OpcUaDataType.UInt32) {
         return new Variant((((Number) value.getValue()).longValue() & mask) != 0);
      } else if (dataType == OpcUaDataType.UInt64) {
         return new Variant((((Number) value.getValue()).longValue() & mask) != 0);
      }

      return value;
   }


   /**
    * Swaps the two 16-bit halves of each 4-byte group in place, so {1, 2, 3, 4} becomes {3, 4, 1,
    * 2}. Absolute get and put leave the buffer position unchanged, and trailing bytes beyond a
    * multiple of 4 are untouched.
    */
   public static void swapWords(final ByteBuffer data) {

      final int swapCount = (data.limit() / 4);
      for (int swapNdx = 0; swapNdx < swapCount; swapNdx++) {
         final int offset = swapNdx * 4;
         final short temp = data.getShort(offset);
         data.putShort(offset, data.getShort(offset + 2));
         data.putShort(offset + 2, temp);
      }
   }


   /**
    * Array version of the swap; any bytes after the last full 4-byte group are left as they are.
    */
   public static void swapWords(final byte[] bytes) {

      final int swapCount = (bytes.length / 4);
      for (int swapNdx = 0; swapNdx < swapCount; swapNdx++) {
         final int offset = swapNdx * 4;
         byte temp = bytes[offset];
         bytes[offset] = bytes[offset + 2];
         bytes[offset + 2] = temp;
         temp = bytes[offset + 1];
         bytes[offset + 1] = bytes[offset + 3];
         bytes[offset + 3] = temp;
      }
   }
}
