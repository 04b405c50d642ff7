/*
 * Public value type for the 3G outcome: RES, CK, IK, Kc and whether the MAC matched; create hides
 * UmtsAuthResultValue.
 */
package com.torleren.virtual.softsim.auth;

public abstract class UmtsAuthResult {

  public static UmtsAuthResult create(byte[] res, byte[] ck, byte[] ik, byte[] kc,
      boolean authenticated) {
    return new UmtsAuthResultValue(res, ck, ik, kc, authenticated);
  }

  public abstract byte[] getRes();

  public abstract byte[] getCk();

  public abstract byte[] getIk();

  public abstract byte[] getKc();

  public abstract boolean isAuthenticated();

}
