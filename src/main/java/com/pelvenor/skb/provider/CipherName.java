/*
 * Algorithm names; AES begins AesCipher's transformation string.
 */
package com.pelvenor.skb.provider;

@SuppressWarnings("unused")
enum CipherName {
    AES
}
