/*
 * Public value type for SRES and Kc; create hides the GsmAuthResultValue implementation.
 */
package com.torleren.virtual.softsim.auth;

public abstract class GsmAuthResult {

  public static GsmAuthResult create(byte[] sres, byte[] kc) {
    return new GsmAuthResultValue(sres, kc);
  }

  public abstract byte[] getSres();

  public abstract byte[] getKc();

}
