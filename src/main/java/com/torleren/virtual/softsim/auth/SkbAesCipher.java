/*
 * Provides a BlockCipher through the SKB Engine's AES-128 ECB encrypt cipher, built once in create
 * from the key bytes and reused by process.
 */
package com.torleren.virtual.softsim.auth;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

final class SkbAesCipher implements BlockCipher {

  private final Cipher cipher;

  private SkbAesCipher(Cipher cipher) {
    this.cipher = cipher;
  }

  public static SkbAesCipher create(byte[] key) {
    // Only a minimum length is checked, because the bytes go to createDataFromExported rather than
    // being used directly as a raw key.
    Preconditions.checkArgument(key.length >= 16);
    try {
      SecureData secureData = Engine.createDataFromExported(key);
      Cipher cipher = Engine.createCipher(Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_ECB,
          Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT, 0, null, secureData);
      return new SkbAesCipher(cipher);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  @Override
  public byte[] process(byte[] input) {
    try {
      // Takes two calls: the first, with a null output buffer, returns the output length needed,
      // and the second fills an array of that size.
      int valueLen = cipher.processBuffer(input, 0, input.length, null, null, 0);
      byte[] output = new byte[valueLen];
      cipher.processBuffer(input, 0, input.length, null, output, 0);
      return output;
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

}
