/*
 * Defines one fixed transparent elementary file whose attributes are all constant apart from the
 * parent supplied to create.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x6F73 with 14 bytes of content (size 0x000E). SFI 12 appears as 0x60.
 */
public final class ElementaryFile6F73 extends SimFile {
    private ElementaryFile6F73(SimFile parent) {
        fileId = 0x6f73;
        sfi = 12;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 04");
        // Ten FF bytes followed by 12 34 00 01 make up the 14 bytes.
        content = HexString.parse("FF FF FF FF FF FF FF FF FF FF 12 34 00 01");
        this.parent = parent;
    }

    public static ElementaryFile6F73 create(SimFile parent) {
        return new ElementaryFile6F73(parent);
    }
}
