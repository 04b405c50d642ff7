/*
 * Presents engine-held EC public key bytes as a standard ECPublicKey. The point is decoded once at
 * construction, and the spec is kept so the raw bytes stay available through getPublicKeyData.
 */
package com.pelvenor.skb.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

final class SkbEcPublicKey extends SkbKey implements ECPublicKey
{
   private final SkbEcPublicKeySpec spec;
   private final ECPoint point;
   private final ECParameterSpec params;
   
   SkbEcPublicKey(String alg, SkbEcPublicKeySpec spec)
   {
      super(alg);
      this.spec = spec;
      byte[] publicKeyData = spec.getPublicKeyData();
      // The bytes are read as X followed by Y, each half the total length: with 64 bytes, X is
      // bytes 0 to 31 and Y is bytes 32 to 63. With an odd length such as 65, the last byte is
      // ignored.
      byte[] xData = new byte[publicKeyData.length / 2];
      byte[] yData = new byte[publicKeyData.length / 2];
      System.arraycopy(publicKeyData, 0, xData, 0, xData.length);
      System.arraycopy(publicKeyData, xData.length, yData, 0, yData.length);
      // Signum 1 reads each half as an unsigned big-endian number, so a leading byte of 0x80 or
      // above still gives a positive coordinate.
      BigInteger x = new BigInteger(1, xData);
      BigInteger y = new BigInteger(1, yData);
      this.point = new ECPoint(x, y);
      this.params = spec.getECParameterSpec();
   }

   byte[] getPublicKeyData()
   {
      return spec.getPublicKeyData();
   }

   @Override
   public ECParameterSpec getParams()
   {
      // A null parameter spec makes this method throw instead of returning null.
      if (this.params == null)
      {
         throw new UnsupportedOperationException("Operation not supported for custom curves");
      }
      return this.params;
   }

   @Override
   public ECPoint getW()
   {
      return point;
   }
}
