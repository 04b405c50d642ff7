/*
 * Immutable holder behind GsmAuthResult, with equality and hashing by array contents.
 */
package com.torleren.virtual.softsim.auth;

import java.util.Arrays;

final class GsmAuthResultValue extends GsmAuthResult {
  private final byte[] sres;
  private final byte[] kc;

  /**
   * Arrays are kept as passed, not copied; a null array is rejected with NullPointerException.
   */
  GsmAuthResultValue(byte[] sres, byte[] kc) {
    if (sres == null) {
      throw new NullPointerException("Null sres");
    }
    this.sres = sres;
    if (kc == null) {
      throw new NullPointerException("Null kc");
    }
    this.kc = kc;
  }

  @Override public byte[] getSres() {
    // Getters hand out clones, so callers cannot alter the stored bytes.
    return sres.clone();
  }

  @Override public byte[] getKc() {
    return kc.clone();
  }

  @Override public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GsmAuthResult) {
      GsmAuthResult that = (GsmAuthResult) o;
      // Another GsmAuthResultValue has its fields read directly, skipping the cloning getters; any
      // other GsmAuthResult is compared through getSres and getKc.
      return (Arrays.equals(this.sres, (o instanceof GsmAuthResultValue)
          ? ((GsmAuthResultValue) o).sres : that.getSres()))
          && (Arrays.equals(this.kc, (o instanceof GsmAuthResultValue)
          ? ((GsmAuthResultValue) o).kc : that.getKc()));
    }
    return false;
  }

  @Override public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= Arrays.hashCode(sres);
    h *= 1000003;
    h ^= Arrays.hashCode(kc);
    return h;
  }

  @Override public String toString() {
    return "GsmAuthResult{"
        + "sres=" + Arrays.toString(sres) + ", "
        + "kc=" + Arrays.toString(kc)
        + "}";
  }

}
