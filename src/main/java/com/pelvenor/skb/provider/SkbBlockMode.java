/*
 * Lists the block modes this provider package names, as a package-private enum.
 */
package com.pelvenor.skb.provider;

enum SkbBlockMode 
{
   NONE, CBC, CTR, ECB, CMLA
}
