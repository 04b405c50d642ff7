/*
 * Contract for an emulated card: raw command APDU bytes go in and response bytes come out.
 */
package com.torleren.virtual.softsim.apdu;

public interface CardApplet {
    byte[] ATR = new byte[]{59, -128, 0};

    CardProfile getProfile();

    byte[] processApdu(byte[] apdu);
}
