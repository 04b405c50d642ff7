/*
 * Turns a raw command byte string into its header fields (class, instruction, P1, P2), an optional
 * length byte, optional data and an optional expected length, or into an error status word when
 * the bytes are rejected. Since all constructors are private, parse is the only way to get an
 * instance. Each constructor zeroes or empties the fields its case lacks, and status stays NONE
 * except in the error case. Callers check hasError before reading the other fields.
 */
package com.torleren.virtual.softsim.apdu;

import com.torleren.virtual.softsim.codec.HexString;

import javax.annotation.Nullable;

public class ApduCommand {

    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    private final byte p3;
    private final HexString data;
    private final byte le;
    private final StatusWord status;
    private final HexString raw;

    private ApduCommand(
            byte cla,
            byte ins,
            byte p1,
            byte p2,
            byte le,
            HexString raw) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = 0;
        this.data = HexString.EMPTY;
        this.le = le;
        this.status = StatusWord.NONE;
        this.raw = raw;
    }

    private ApduCommand(
            byte cla,
            byte ins,
            byte p1,
            byte p2,
            byte p3,
            HexString data,
            byte le,
            HexString raw) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.data = data;
        this.le = le;
        this.status = StatusWord.NONE;
        this.raw = raw;
    }

    private ApduCommand(
            byte cla,
            byte ins,
            byte p1,
            byte p2,
            byte p3,
            HexString data,
            HexString raw) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.data = data;
        this.le = 0;
        this.status = StatusWord.NONE;
        this.raw = raw;
    }

    private ApduCommand(
            byte cla,
            byte ins,
            byte p1,
            byte p2,
            HexString raw) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = 0;
        this.data = HexString.EMPTY;
        this.le = 0;
        this.status = StatusWord.NONE;
        this.raw = raw;
    }

    private ApduCommand(
            StatusWord status,
            HexString raw) {
        this.cla = 0;
        this.ins = 0;
        this.p1 = 0;
        this.p2 = 0;
        this.p3 = 0;
        this.data = HexString.EMPTY;
        this.le = 0;
        this.status = status;
        this.raw = raw;
    }

    public static ApduCommand parse(HexString raw) {
        // Fewer than four bytes cannot hold the header, so the result carries WRONG_LENGTH and
        // zeroed fields.
        if (raw.length() < 4) {
            return new ApduCommand(StatusWord.WRONG_LENGTH, raw);
        }

        byte cla = raw.byteAt(0);
        byte ins = raw.byteAt(1);
        byte p1 = raw.byteAt(2);
        byte p2 = raw.byteAt(3);

        // High nibble of CLA, read from the signed byte and masked. For example, 0xA0 gives 0xA
        // and passes, while 0x90 gives 9 and yields INVALID_CLA.
        byte claMask = (byte) ((cla >> 4) & 0xF);
        if (claMask == 0 || claMask == 0xA || claMask == 8) {
            // do nothing
        } else {
            return new ApduCommand(StatusWord.INVALID_CLA, raw);
        }

        // If either bit of 0x0C is set, the command is refused, and the low two bits are left for
        // getChannel.
        if ((cla & 0xC) != 0) {
            return new ApduCommand(StatusWord.SECURE_MESSAGE_NOT_SUPPORTED, raw);
        }

        // An instruction byte with no matching constant gives INVALID_INS.
        ApduInstruction instruction = ApduInstruction.fromCode(ins);
        if (instruction == null) {
            return new ApduCommand(StatusWord.INVALID_INS, raw);
        }

        // Header only, with P3, data and Le all left at zero or empty.
        if (raw.length() == 4) {
            return new ApduCommand(cla, ins, p1, p2, raw);
        }

        // With five bytes, the fifth byte is taken as Le and p3 stays 0.
        if (raw.length() == 5) {
            byte le = raw.byteAt(4);
            return new ApduCommand(cla, ins, p1, p2, le, raw);
        }

        // For longer input the fifth byte is Lc, read unsigned, so 0x80 to 0xFF count as 128 to
        // 255.
        byte c5 = raw.byteAt(4);
        int lc = c5 & 0xFF;

        // Exactly Lc data bytes follow. For example, 7 bytes with Lc 2 put the data at offsets 5
        // and 6 and leave Le at 0.
        if (raw.length() == lc + 5) {
            HexString data = raw.sliceFrom(5);
            return new ApduCommand(cla, ins, p1, p2, c5, data, raw);
        }

        // One byte after the data is Le. For example, 8 bytes with Lc 2 give data at offsets 5 and
        // 6 and Le at offset 7.
        if (raw.length() == lc + 6) {
            HexString data = raw.slice(5, lc + 5);
            byte le = raw.byteAt(lc + 5);
            return new ApduCommand(cla, ins, p1, p2, c5, data, le, raw);
        }

        // Any other length fails. For example, 6 bytes with Lc 3 would need 8 or 9 bytes.
        return new ApduCommand(StatusWord.WRONG_LENGTH, raw);
    }

    public byte getP1() {
        return p1;
    }

    public byte getP2() {
        return p2;
    }

    public byte getP3() {
        return p3;
    }

    public HexString getData() {
        return data;
    }

    public byte getLe() {
        return le;
    }

    public boolean hasError() {
        return status != StatusWord.NONE;
    }

    public StatusWord getStatus() {
        return status;
    }

    /**
     * The logical channel is the low two bits of CLA, so it ranges from 0 to 3.
     */
    public int getChannel() {
        return cla & 0x3;
    }

    @Nullable
    public ApduInstruction getInstruction() {
        // This is looked up again from ins on each call. Error results keep ins at 0, which
        // matches no constant, so they return null.
        return ApduInstruction.fromCode(ins);
    }

    @Override
    public String toString() {
        // Prints the raw input bytes, including for error results.
        return raw.toString();
    }
}
