/*
 * Creates transparent working file 0x6F38 under AdfFid7FF0, with fixed content parsed from 11 hex
 * bytes.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class ElementaryFile6F38 extends SimFile {

    private ElementaryFile6F38(SimFile parent) {
        fileId = 0x6f38;
        sfi = 0x04;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        // Uses the 0x6F06 pairing byte 03, which ElementaryFile6F5C, ElementaryFile6F61 and
        // ElementaryFile6F62 also use.
        arrReference = HexString.parse("6F06 03");
        content = HexString.parse("00 00 0C 04 27 36 04 00 40 00 10");
        this.parent = parent;
    }

    public static ElementaryFile6F38 create(SimFile parent) {
        return new ElementaryFile6F38(parent);
    }
}
