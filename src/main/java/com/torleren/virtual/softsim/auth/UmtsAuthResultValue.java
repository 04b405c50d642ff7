/*
 * Immutable holder behind UmtsAuthResult. Equality and hashing use the array contents plus the
 * authenticated flag, so two results with equal bytes but different MAC outcomes are not equal.
 */
package com.torleren.virtual.softsim.auth;

import java.util.Arrays;

final class UmtsAuthResultValue extends UmtsAuthResult {
  private final byte[] res;
  private final byte[] ck;
  private final byte[] ik;
  private final byte[] kc;
  private final boolean authenticated;

  /**
   * Arrays are stored as given, without copying; nulls are checked in the order res, ck, ik, kc,
   * so the message names the first null one.
   */
  UmtsAuthResultValue(byte[] res, byte[] ck, byte[] ik, byte[] kc, boolean authenticated) {
    if (res == null) {
      throw new NullPointerException("Null res");
    }
    this.res = res;
    if (ck == null) {
      throw new NullPointerException("Null ck");
    }
    this.ck = ck;
    if (ik == null) {
      throw new NullPointerException("Null ik");
    }
    this.ik = ik;
    if (kc == null) {
      throw new NullPointerException("Null kc");
    }
    this.kc = kc;
    this.authenticated = authenticated;
  }

  @Override public byte[] getRes() {
    // Clones keep callers from writing into the stored arrays.
    return res.clone();
  }

  @Override public byte[] getCk() {
    return ck.clone();
  }

  @Override public byte[] getIk() {
    return ik.clone();
  }

  @Override public byte[] getKc() {
    return kc.clone();
  }

  @Override public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UmtsAuthResult) {
      UmtsAuthResult that = (UmtsAuthResult) o;
      // Fields of another UmtsAuthResultValue are read directly to avoid clone copies; any other
      // UmtsAuthResult is read through its getters.
      return (Arrays.equals(this.res, (o instanceof UmtsAuthResultValue)
          ? ((UmtsAuthResultValue) o).res : that.getRes()))
          && (Arrays.equals(this.ck, (o instanceof UmtsAuthResultValue)
          ? ((UmtsAuthResultValue) o).ck : that.getCk()))
          && (Arrays.equals(this.ik, (o instanceof UmtsAuthResultValue)
          ? ((UmtsAuthResultValue) o).ik : that.getIk()))
          && (Arrays.equals(this.kc, (o instanceof UmtsAuthResultValue)
          ? ((UmtsAuthResultValue) o).kc : that.getKc()))
          && (this.authenticated == that.isAuthenticated());
    }
    return false;
  }

  @Override public boolean isAuthenticated() { return authenticated; }

  @Override public int hashCode() {
    int h = 1;
    // Each field is mixed in as h = (h * 1000003) ^ hash, in the same order equals compares them.
    h *= 1000003;
    h ^= Arrays.hashCode(res);
    h *= 1000003;
    h ^= Arrays.hashCode(ck);
    h *= 1000003;
    h ^= Arrays.hashCode(ik);
    h *= 1000003;
    h ^= Arrays.hashCode(kc);
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    h ^= authenticated ? 1231 : 1237;
    return h;
  }

  @Override public String toString() {
    return "UmtsAuthResult{"
        + "res=" + Arrays.toString(res) + ", "
        + "ck=" + Arrays.toString(ck) + ", "
        + "ik=" + Arrays.toString(ik) + ", "
        + "kc=" + Arrays.toString(kc) + ", "
        + "authenticated=" + authenticated
        + "}";
  }

}
