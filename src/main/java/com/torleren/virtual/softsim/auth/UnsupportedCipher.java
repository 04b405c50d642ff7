/*
 * Marks an unsupported environment: create checks that the key has at least 16 bytes and then
 * always throws UnsupportedOperationException, and process throws as well.
 */
package com.torleren.virtual.softsim.auth;

import com.google.common.base.Preconditions;

final class UnsupportedCipher implements BlockCipher {

  public static UnsupportedCipher create(byte[] key) {
    Preconditions.checkArgument(key.length >= 16);
    throw new UnsupportedOperationException();
  }

  @Override
  public byte[] process(byte[] input) {
    throw new UnsupportedOperationException();
  }

}
