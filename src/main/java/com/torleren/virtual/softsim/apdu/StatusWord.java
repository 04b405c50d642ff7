/*
 * Each constant fixes a two-byte pair: ApduResponse.fromStatus copies it into a reply, and
 * ApduCommand.parse stores one as its result.
 */
package com.torleren.virtual.softsim.apdu;

/**
 * SW1/SW2 pairs returned to the terminal. NONE is 90 00, the success word, which ApduCommand also
 * uses to mean no parse error.
 */
public enum StatusWord {

    /**
     * The cast is needed for codes above 0x7F, which are stored as negative bytes, so 0x90 becomes
     * -112.
     */
    NONE((byte) 0x90, (byte) 0x00),
    UNKNOWN((byte) 0x6F, (byte) 0x00),
    WRONG_LENGTH((byte) 0x67, (byte) 0x00),
    INVALID_CLA((byte) 0x6E, (byte) 0x00),
    INVALID_INS((byte) 0x6D, (byte) 0x00),
    LOGICAL_CHANNEL_NOT_SUPPORTED((byte) 0x68, (byte) 0x81),
    SECURE_MESSAGE_NOT_SUPPORTED((byte) 0x68, (byte) 0x82),
    WRONG_PARAMS((byte) 0x6A, (byte) 0x86),
    WRONG_DATA((byte) 0x6A, (byte) 0x80),
    FILE_NOT_FOUND((byte) 0x6A, (byte) 0x82),
    RECORD_NOT_FOUND((byte) 0x6A, (byte) 0x83),
    SECURITY_NOT_SATISFIED((byte) 0x69, (byte) 0x82),
    PIN_BLOCKED((byte) 0x69, (byte) 0x83),
    NO_FILE_SELECTED((byte) 0x69, (byte) 0x86),
    AUTH_INCORRECT_MAC((byte) 0x98, (byte) 0x62),
    AUTH_CONTEXT_NOT_SUPPORTED((byte) 0x98, (byte) 0x64);

    private final byte sw1;
    private final byte sw2;

    StatusWord(byte sw1, byte sw2) {
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    /**
     * The byte is signed, so reading 0x90 as the number 144 needs a mask with 0xFF.
     */
    public byte getSw1() {
        return sw1;
    }

    public byte getSw2() {
        return sw2;
    }
}
