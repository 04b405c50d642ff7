/*
 * Lets MilenageCore run on whichever block cipher create selects.
 */
package com.torleren.virtual.softsim.auth;

interface BlockCipher {
  byte[] process(byte[] data);
}
