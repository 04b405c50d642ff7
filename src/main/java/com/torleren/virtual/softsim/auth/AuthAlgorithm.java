/*
 * Turns a 16-byte RAND, and for the 3G path also an AUTN, into response and key material, using a
 * stored OPc and a MilenageCore keyed with K. authenticate unmasks the sequence number with AK,
 * recomputes the MAC to compare with the one in AUTN, and returns RES, CK, IK and a Kc folded from
 * CK and IK. authenticateGsm skips AUTN and returns a 4-byte SRES folded from RES, with the same
 * Kc.
 */
package com.torleren.virtual.softsim.auth;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class AuthAlgorithm {

  private final byte[] opc;
  private final MilenageCore milenage;

  private AuthAlgorithm(byte[] opc, MilenageCore milenage) {
    this.opc = opc;
    this.milenage = milenage;
  }

  public static AuthAlgorithm create(byte[] k, byte[] opc, int secureEnvironment, byte[] rotations) {
    // k longer than 16 bytes works only with the SKB environment, since AesCipher requires
    // exactly 16.
    Preconditions.checkArgument(k.length >= 16 && opc.length == 16);
    return new AuthAlgorithm(opc, MilenageCore.create(k, secureEnvironment, rotations));
  }

  public UmtsAuthResult authenticate(byte[] rand, byte[] autn) {
    Preconditions.checkArgument(rand.length == 16 && autn.length == 16);
    // AUTN as read here: bytes 0 to 5 are SQN XOR AK, bytes 6 and 7 AMF, bytes 8 to 15 the 8-byte
    // MAC.
    byte[] sqnXorAk = Arrays.copyOfRange(autn, 0, 6);
    byte[] ak = milenage.computeAk(opc, rand);
    byte[] sqn = MilenageCore.xor(ak, sqnXorAk);
    byte[] amf = Arrays.copyOfRange(autn, 6, 8);
    byte[] macA = milenage.computeMacA(opc, rand, sqn, amf);
    byte[] mac = Arrays.copyOfRange(autn, 8, 16);

    byte[] res = milenage.computeRes(opc, rand);
    byte[] ck = milenage.computeCk(opc, rand);
    byte[] ik = milenage.computeIk(opc, rand);
    byte[] kc = MilenageCore.xorHalves(ck, ik);

    // Keys and RES are returned even when the MAC comparison fails, so callers must check
    // isAuthenticated.
    return UmtsAuthResult.create(res, ck, ik, kc, Arrays.equals(macA, mac));
  }

  public GsmAuthResult authenticateGsm(byte[] rand) {
    Preconditions.checkArgument(rand.length == 16);
    byte[] res = milenage.computeRes(opc, rand);
    byte[] ck = milenage.computeCk(opc, rand);
    byte[] ik = milenage.computeIk(opc, rand);
    byte[] sres = MilenageCore.fold(res);
    byte[] kc = MilenageCore.xorHalves(ck, ik);
    return GsmAuthResult.create(sres, kc);
  }

}
