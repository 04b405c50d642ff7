/*
 * Defines one fixed transparent elementary file for a parent's file tree; create is the only entry
 * point because the constructor is private.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x4F52 with 9 bytes of content (size 0x0009). SFI 2 appears as 0x10 in its
 * control parameters.
 */
public final class ElementaryFile4F52 extends SimFile {
    private ElementaryFile4F52(SimFile parent) {
        fileId = 0x4f52;
        sfi = 2;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 04");
        // Eight FF bytes followed by 07 are where the 9-byte size comes from.
        content = HexString.parse("FF FF FF FF FF FF FF FF 07");
        this.parent = parent;
    }

    public static ElementaryFile4F52 create(SimFile parent) {
        return new ElementaryFile4F52(parent);
    }
}
