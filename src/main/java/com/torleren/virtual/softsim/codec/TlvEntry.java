/*
 * Encodes tag-length-value entries made of tag bytes, a length header and a HexString value. A
 * constructed entry takes the concatenated encodings of its children as its value, so nested
 * entries are built from the bottom up.
 */
package com.torleren.virtual.softsim.codec;

import com.google.common.base.Preconditions;

public class TlvEntry {

  private final byte[] tag;
  private final int length;
  private final HexString value;

  private TlvEntry(byte tag, HexString value) {
    this(new byte[] {tag}, value);
  }

    private TlvEntry(byte[] tag, HexString value) {
    // Values must be under 65536 bytes so the length fits the two-byte form in toBytes.
    Preconditions.checkArgument(value.length() < ((1 << 16)));
    this.tag = tag;
    this.length = value.length();
    this.value = value;
  }

  public static TlvEntry create(byte tag, HexString value) {
    return new TlvEntry(tag, value);
  }

  public static TlvEntry constructed(byte tag, TlvEntry... entries) {
    HexStringBuilder builder = HexString.builder();
    for (TlvEntry entry : entries) {
      builder.addHexString(entry.toBytes());
    }
    return new TlvEntry(tag, builder.build());
  }

  public static TlvEntry constructedWithTag(HexString tag, TlvEntry... entries) {
    HexStringBuilder builder = HexString.builder();
    for (TlvEntry entry : entries) {
      builder.addHexString(entry.toBytes());
    }
    return new TlvEntry(tag.toByteArray(), builder.build());
  }

  public HexString toBytes() {
    HexStringBuilder builder = HexString.builder();
    builder.addBytes(tag);
    // Lengths below 0x80 take one byte, so 5 gives 05; lengths up to 0xFF take 81 plus one byte,
    // so 200 gives 81 C8; larger ones take 82 and then the length as a short.
    if (length < 0x80) {
      builder.addByte((byte) length);
    } else if (length < 0x100) {
      builder.addHex("81").addByte((byte) length);
    } else {
      builder.addHex("82").addShort((short) length);
    }
    builder.addHexString(value);
    return builder.build();
  }
}
