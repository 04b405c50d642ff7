/*
 * Encrypts 16-byte blocks with AES in ECB mode without padding through the platform javax.crypto
 * provider, behind BlockCipher; create builds and initializes one Cipher that process then reuses
 * on each call.
 */
package com.torleren.virtual.softsim.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class AesCipher implements BlockCipher {

  private final Cipher cipher;

  private AesCipher(Cipher cipher) {
    this.cipher = cipher;
  }

  public static AesCipher create(byte[] key) {
    Preconditions.checkArgument(key.length == 16);
    try {
      SecretKeySpec spec = new SecretKeySpec(key, "AES");
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, spec);
      return new AesCipher(cipher);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  @Override
  public byte[] process(byte[] input) {
    try {
      // With NoPadding, input whose length is not a multiple of 16 makes doFinal throw; the
      // exception reaches the caller unchecked.
      return cipher.doFinal(input);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

}
