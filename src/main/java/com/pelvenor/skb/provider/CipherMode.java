/*
 * Mode names that AesCipher parses from upper-cased mode strings.
 */
package com.pelvenor.skb.provider;

@SuppressWarnings("unused")
enum CipherMode {
    NONE,
    CBC,
    CTR,
    ECB
}
