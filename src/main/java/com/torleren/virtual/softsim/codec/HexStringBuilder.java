/*
 * Collects bytes in a list, in call order, from raw bytes, big-endian shorts, hex text and other
 * HexStrings. build copies them into a new HexString without clearing the list, so later adds
 * extend what the next build returns.
 */
package com.torleren.virtual.softsim.codec;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends bytes in call order; build turns everything added so far into a HexString.
 */
public class HexStringBuilder {

  private final List<Byte> bytes = new ArrayList<>();

  /**
   * Accepts upper- and lowercase digits. Any other character returns -1 so addHex can reject it.
   */
  private static int hexDigitValue(char c) {
    if ('0' <= c && c <= '9') {
      return c - '0';
    } else if ('A' <= c && c <= 'F') {
      // Letters map by offset from their first letter, for example 'C' - 'A' + 10 = 12.
      return c - 'A' + 10;
    } else if ('a' <= c && c <= 'f') {
      return c - 'a' + 10;
    }
    return -1;
  }

  public HexStringBuilder addByte(byte value) {
    bytes.add(value);
    return this;
  }

  public HexStringBuilder addBytes(byte[] value) {
    bytes.addAll(Bytes.asList(value));
    return this;
  }

  /**
   * Big-endian: 0x1234 appends 12, then 34.
   */
  public HexStringBuilder addShort(short value) {
    // The cast keeps only the low byte of each shift, so -1 (0xFFFF) appends FF, then FF.
    bytes.add((byte) (value >> 8));
    bytes.add((byte) value);
    return this;
  }

  public HexStringBuilder addHex(String hex) {
    // Whitespace anywhere is ignored, so "6F06 03" yields three bytes. After stripping, the length
    // must be even and every character a hex digit.
    String str = hex.replaceAll("\\s", "");
    Preconditions.checkArgument(str.length() % 2 == 0, "Not an even length of the stripped hex string " + str);
    for (int i = 0; i < str.length(); i += 2) {
      int value1 = hexDigitValue(str.charAt(i));
      int value2 = hexDigitValue(str.charAt(i + 1));
      Preconditions.checkArgument(value1 != -1 && value2 != -1,
          "Illegal character found in hex string " + str);
      // The high digit comes first: "4F" gives 4 << 4 | 15 = 0x4F. A bad pair throws before it is
      // added, but bytes from earlier pairs of the same string remain in the list.
      bytes.add((byte) ((value1 << 4) | value2));
    }

    return this;
  }

  public HexStringBuilder addHexString(HexString hexString) {
    bytes.addAll(Bytes.asList(hexString.toByteArray()));
    return this;
  }

  public HexString build() {
    return new HexString(Bytes.toArray(bytes));
  }

}
