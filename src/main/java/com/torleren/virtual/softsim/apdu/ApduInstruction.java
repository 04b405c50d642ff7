/*
 * Names the instruction bytes the card accepts. fromCode scans values() in order and returns null
 * for any byte with no match, which ApduCommand.parse reports as INVALID_INS.
 */
package com.torleren.virtual.softsim.apdu;

import javax.annotation.Nullable;

public enum ApduInstruction {

    SELECT((byte) 0xA4),
    STATUS((byte) 0xF2),
    VERIFY_PIN((byte) 0x20),
    UNBLOCK_PIN((byte) 0x2C),
    MANAGE_CHANNEL((byte) 0x70),
    READ_BINARY((byte) 0xB0),
    UPDATE_BINARY((byte) 0xD6),
    READ_RECORD((byte) 0xB2),
    UPDATE_RECORD((byte) 0xDC),
    GET_DATA((byte) 0xCA),
    STORE_DATA((byte) 0xE2),
    AUTHENTICATE((byte) 0x88),;

    private final byte code;

    ApduInstruction(byte code) {
        this.code = code;
    }

    @Nullable
    public static ApduInstruction fromCode(byte code) {

        for (ApduInstruction instruction : values()) {
            if (instruction.code != code) {
                continue;
            }

            return instruction;
        }

        return null;
    }

}
