/*
 * Names the key algorithms known to this provider package, as an enum.
 */
package com.pelvenor.skb.provider;

enum SkbKeyAlgorithm 
{
   AES, DES, DESEDE, RSA, ECCELGAMAL, AESWRAP
}
