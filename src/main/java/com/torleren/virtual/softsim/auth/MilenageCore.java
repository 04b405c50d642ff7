/*
 * Derives authentication values from OPc, RAND and, for the MAC, SQN and AMF, using the
 * BlockCipher chosen in create and a rotations table. Each output takes two cipher passes, one
 * over OPc XOR RAND and one over a rotated, constant-mixed intermediate, with OPc XORed back in at
 * the end. The public compute methods then cut the 16-byte result to the size needed. Static xor,
 * fold and xorHalves do the byte-level combining that AuthAlgorithm also calls.
 */
package com.torleren.virtual.softsim.auth;

import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Derives authentication outputs from a 16-byte OPc and RAND, using one block cipher fixed at
 * creation and a table of per-output rotations.
 */
class MilenageCore {

  /**
   * Each constant is zero except its last byte, so XORing one in flips only low bits of byte 15.
   */
  private static final byte[] CONST_ZERO = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private static final byte[] CONST_ONE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
  private static final byte[] CONST_TWO = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2};
  private static final byte[] CONST_FOUR = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4};
  private static final byte[] CONST_EIGHT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8};

  private final BlockCipher cipher;
  /**
   * Not final, so setRotations can replace it after create; indices 0 to 3 are read, so the array
   * needs at least four entries.
   */
  private byte[] rotations;

  private MilenageCore(BlockCipher cipher) {
    this.cipher = cipher;
  }

  /**
   * The cipher key here is separate from the opc given to each compute method; AuthAlgorithm
   * passes k here and opc there. Environment 2 never returns, because UnsupportedCipher.create
   * always throws.
   */
  public static MilenageCore create(byte[] k, int secureEnvironment, byte[] rotations) {
    BlockCipher cipher;
    // 0: platform AES, 1: Pelvenor SKB AES, 2: not supported
    switch (secureEnvironment) {
      case 0:
        cipher = AesCipher.create(k);
        break;
      case 1:
        cipher = SkbAesCipher.create(k);
        break;
      case 2:
        cipher = UnsupportedCipher.create(k);
        break;
      default:
        throw new IllegalArgumentException("Unknown secure environment");
    }
    MilenageCore milenage = new MilenageCore(cipher);
    if (rotations == null) {
      rotations = AuthConstants.OP_ROTATIONS;
    }
    milenage.setRotations(rotations);
    return milenage;
  }

  static byte[] xor(byte[] arg1, byte[] arg2) {
    // Lengths must match; the result is a new array and the inputs are left unchanged.
    Preconditions.checkArgument(arg1.length == arg2.length);
    byte[] result = new byte[arg1.length];
    for (int i = 0; i < arg1.length; i++) {
      result[i] = (byte) (arg1[i] ^ arg2[i]);
    }
    return result;
  }

  static byte[] fold(byte[] c) {
    Preconditions.checkArgument(c.length == 8);
    // Example: c = 01 02 03 04 10 20 30 40 gives 11 22 33 44.
    return xor(Arrays.copyOfRange(c, 0, 4), Arrays.copyOfRange(c, 4, 8));
  }

  static byte[] xorHalves(byte[] c1, byte[] c2) {
    Preconditions.checkArgument(c1.length == 16 && c2.length == 16);
    byte[] c1_1 = Arrays.copyOfRange(c1, 0, 8);
    byte[] c1_2 = Arrays.copyOfRange(c1, 8, 16);
    byte[] c2_1 = Arrays.copyOfRange(c2, 0, 8);
    byte[] c2_2 = Arrays.copyOfRange(c2, 8, 16);
    // Output byte i is c1[i] ^ c1[i+8] ^ c2[i] ^ c2[i+8], giving 8 bytes.
    return xor(xor(c1_1, c1_2), xor(c2_1, c2_2));
  }

  private static byte[] rotate(byte rotation, byte[] value) {
    byte[] result = new byte[value.length];
    // Rotates value left by rotation bits: bits 3 to 7 give whole bytes and bits 0 to 2 the
    // remaining bit shift. Example: 64 gives 8 bytes and 0 bits, so result[i] = value[(i+8)%16]
    // and the halves swap; the second term becomes (x & 0xFF) >> 8, which is 0.
    int rotationBytes = (rotation >> 3) & 0x1F;
    int rotationBits = rotation & 0x07;
    for (int i = 0; i < value.length; i++) {
      result[i] = (byte) ((value[(i + rotationBytes) % (value.length)] << rotationBits)
          | ((value[(i + rotationBytes + 1) % (value.length)] & 0xFF) >> (8 - rotationBits)));
    }
    return result;
  }

  private byte[] computeF1(byte[] opc, byte[] rand, byte[] sqn, byte[] amf) {
    Preconditions.checkArgument(opc.length == 16 && rand.length == 16 && sqn.length == 6 && amf.length == 2);
    // SQN (6 bytes) and AMF (2 bytes) form 8 bytes, which are repeated to match the 16-byte OPc.
    byte[] sqnAmf = new byte[sqn.length + amf.length];
    System.arraycopy(sqn, 0, sqnAmf, 0, sqn.length);
    System.arraycopy(amf, 0, sqnAmf, sqn.length, amf.length);
    byte[] sqnAmf_sqnAmf = new byte[sqnAmf.length + sqnAmf.length];
    System.arraycopy(sqnAmf, 0, sqnAmf_sqnAmf, 0, sqnAmf.length);
    System.arraycopy(sqnAmf, 0, sqnAmf_sqnAmf, sqnAmf.length, sqnAmf.length);

    // The first pass encrypts OPc XOR RAND; XOR with CONST_ZERO on the next line leaves the
    // rotated value unchanged.
    byte[] state1 = cipher.process(xor(opc, rand));
    byte[] state2 = xor(CONST_ZERO, rotate(rotations[0], xor(opc, sqnAmf_sqnAmf)));
    byte[] result = xor(state1, state2);

    result = cipher.process(result);
    result = xor(opc, result);

    return result;
  }

  /**
   * The output is opc XOR E(constant XOR rotate(opc XOR E(opc XOR rand))). Every step needs
   * cipher.process to return 16 bytes for 16 bytes in.
   */
  private byte[] computeOutput(byte[] opc, byte[] rand, byte[] constant, byte rotation) {
    Preconditions.checkArgument(opc.length == 16 && rand.length == 16);
    byte[] result = xor(opc, rand);
    result = cipher.process(result);
    result = xor(opc, result);
    result = xor(constant, rotate(rotation, result));
    result = cipher.process(result);
    result = xor(opc, result);
    return result;
  }

  public byte[] computeMacA(byte[] opc, byte[] rand, byte[] sqn, byte[] amf) {
    byte[] result = computeF1(opc, rand, sqn, amf);
    // The MAC is the first 8 bytes of the F1 output.
    return Arrays.copyOf(result, 8);
  }

  public byte[] computeRes(byte[] opc, byte[] rand) {
    // RES and AK use the same constant and rotation index, so they come from one 16-byte output:
    // RES is its last 8 bytes and computeAk takes its first 6.
    return Arrays.copyOfRange(computeOutput(opc, rand, CONST_ONE, rotations[1]), 8, 16);
  }

  public byte[] computeCk(byte[] opc, byte[] rand) {
    return Arrays.copyOf(computeOutput(opc, rand, CONST_TWO, rotations[2]), 16);
  }

  public byte[] computeIk(byte[] opc, byte[] rand) {
    return Arrays.copyOf(computeOutput(opc, rand, CONST_FOUR, rotations[3]), 16);
  }

  public byte[] computeAk(byte[] opc, byte[] rand) {
    return Arrays.copyOf(computeOutput(opc, rand, CONST_ONE, rotations[1]), 6);
  }

  public void setRotations(byte[] rotations) {
    this.rotations = rotations;
  }

}
