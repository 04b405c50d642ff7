/*
 * Creates transparent working file 0x6F09, whose fixed content starts with 07 and continues with
 * FF filler bytes.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class ElementaryFile6F09 extends SimFile {

    private ElementaryFile6F09(SimFile parent) {
        fileId = 0x6f09;
        sfi = 0x09;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;

        // Uses the same 0x6F06 pairing byte 04 as ElementaryFile4F20, ElementaryFile6F5B,
        // ElementaryFile6F60 and ElementaryFile6FC4.
        arrReference = HexString.parse("6F06 04");

        content = HexString.parse("07 FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF");

        this.parent = parent;
    }

    public static ElementaryFile6F09 create(SimFile parent) {
        return new ElementaryFile6F09(parent);
    }
}
