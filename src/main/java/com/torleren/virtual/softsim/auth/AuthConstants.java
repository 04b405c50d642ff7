/*
 * Holds two five-entry byte tables; MilenageCore reads OP_ROTATIONS as rotation bit counts.
 */
package com.torleren.virtual.softsim.auth;

public class AuthConstants {

  public static final byte[] OP_ROTATIONS = new byte[] {64, 0, 32, 64, 96};
  public static final byte[] OP_CONSTANTS = new byte[] {32, 19, 47, 73, 91};

}
