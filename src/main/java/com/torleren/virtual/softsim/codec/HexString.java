/*
 * Wraps a byte array with factories, slicing, big-endian short conversion and spaced uppercase hex
 * printing. The static factories go through HexStringBuilder, while slice, sliceFrom and
 * swapNibbles build new instances directly.
 */
package com.torleren.virtual.softsim.codec;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class HexString {

  public static final HexString EMPTY = builder().build();
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  private final byte[] bytes;

  /**
   * The array is kept as passed, with no copy.
   */
  HexString(byte bytes[]) {
    this.bytes = bytes;
  }

  public static HexString ofByte(byte value) {
    return builder().addByte(value).build();
  }

  public static HexString ofBytes(byte[] bytes) {
    return builder().addBytes(bytes).build();
  }

  public static HexString ofShort(short value) {
    return builder().addShort(value).build();
  }

  public static HexString parse(String hex) {
    return builder().addHex(hex).build();
  }

  public static HexStringBuilder builder() {
    return new HexStringBuilder();
  }

  public byte byteAt(int i) {
    return bytes[i];
  }

  public int length() {
    return bytes.length;
  }

  public boolean isEmpty() {
    return bytes.length == 0;
  }

  public byte[] toByteArray() {
    // Returns the backing array itself, so writing to it changes this HexString.
    return bytes;
  }

  public short toShort() {
    Preconditions.checkState(bytes.length == 2);
    // Big-endian: {0x12, 0x34} gives 0x1234; & 0xFF keeps the low byte from sign-extending over
    // the high byte.
    return (short) ((bytes[0] << 8) | (bytes[1] & 0xFF));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires an exact class match, so a subclass instance never equals a HexString.
    if (o == null || getClass() != o.getClass()) return false;
    HexString hexString = (HexString) o;
    return Arrays.equals(bytes, hexString.bytes);
  }

  public short[] toShortArray() {
    Preconditions.checkState(bytes.length % 2 == 0);
    short[] result = new short[bytes.length / 2];
    for (int i = 0; i < bytes.length; i += 2) {
      // Example: 01 02 FF 00 gives {0x0102, 0xFF00}, and the second is -256 as a short.
      result[i / 2] = (short) ((bytes[i] << 8) | (bytes[i + 1] & 0xFF));
    }
    return result;
  }

  public HexString slice(int fromIndex, int toIndex) {
    Preconditions.checkArgument(fromIndex >= 0 && fromIndex <= bytes.length && fromIndex <= toIndex);
    return new HexString(Arrays.copyOfRange(bytes, fromIndex, toIndex));
  }

  public HexString sliceFrom(int fromIndex) {
    Preconditions.checkArgument(fromIndex >= 0 && fromIndex <= bytes.length);
    return new HexString(Arrays.copyOfRange(bytes, fromIndex, bytes.length));
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  public HexString swapNibbles() {
    byte[] swapped = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      // Example: 0x3A becomes 0xA3; & 0x0F drops the ones that >> copies in for negative bytes, so
      // 0xF1 becomes 0x1F.
      swapped[i] = (byte) ((bytes[i] << 4) | ((bytes[i] >> 4) & 0x0F));
    }
    return new HexString(swapped);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(bytes.length * 3);
    for (byte b : bytes) {
      int high = (b >> 4) & 0x0F;
      int low = b & 0x0F;
      builder.append(" ").append(HEX_DIGITS[high]).append(HEX_DIGITS[low]);
    }
    // Each byte is written with a leading space that is then cut from the front, so 0A FF prints
    // as "0A FF" and an empty array prints "".
    return builder.length() > 0 ? builder.substring(1) : builder.toString();
  }
}
