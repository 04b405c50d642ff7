/*
 * Base for secret keys held as engine secure data, exposing that data and its byte size.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.SecureData;

abstract class SkbSecretKeyBase extends SkbKey
{
   private final SecureData data;
   
   SkbSecretKeyBase(String algorithm, SecureData data)
   {
      super(algorithm);
      this.data = data;
   }

   SecureData getData()
   {
      return data;
   }
   
   int getSize()
   {
      // Null data reports a size of 0 instead of failing.
      return ((data != null) ? data.getInfo().size : 0);
   }
}
