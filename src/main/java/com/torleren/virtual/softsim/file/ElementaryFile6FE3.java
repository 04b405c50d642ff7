/*
 * Defines one fixed transparent elementary file that create places under a caller-supplied parent;
 * all other fields are constant.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF with 18 bytes (size 0x0012). SFI 30 appears as 0xF0 in its control parameters.
 */
public final class ElementaryFile6FE3 extends SimFile {
    private ElementaryFile6FE3(SimFile parent) {
        fileId = 0x6FE3;
        sfi = 30;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 04");
        // Fifteen FF bytes followed by 12 34 00 give the 18-byte size.
        content = HexString.parse("FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF 12 34 00");
        this.parent = parent;
    }

    public static ElementaryFile6FE3 create(SimFile parent) {
        return new ElementaryFile6FE3(parent);
    }
}
