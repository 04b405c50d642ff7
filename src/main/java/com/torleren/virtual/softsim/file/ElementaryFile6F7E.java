/*
 * Builds transparent EF 0x6F7E, SFI 0x0B, with eleven fixed content bytes, under the parent given
 * to create.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x6F7E under AdfFid7FF0, with SFI 0x0B.
 */
public final class ElementaryFile6F7E extends SimFile {

    private ElementaryFile6F7E(SimFile parent) {
        fileId = 0x6f7e;
        sfi = 0x0b;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;

        // 6F06 is the fileId of EfAccessRules, which holds four records, and this reference ends
        // in 04, the last of them.
        arrReference = HexString.parse("6F06 04");

        // Eleven bytes: seven FF, then 12 34 00 01.
        content = HexString.parse("FF FF FF FF FF FF FF 12 34 00 01");
        this.parent = parent;
    }

    public static ElementaryFile6F7E create(SimFile parent) {
        return new ElementaryFile6F7E(parent);
    }
}
