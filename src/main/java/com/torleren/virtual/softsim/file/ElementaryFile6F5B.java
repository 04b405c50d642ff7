/*
 * Creates transparent working file 0x6F5B under AdfFid7FF0, with six zero bytes as its starting
 * content.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class ElementaryFile6F5B extends SimFile {

    private ElementaryFile6F5B(SimFile parent) {
        fileId = 0x6f5b;
        sfi = 0x0f;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        // Uses the pairing byte 04 with 0x6F06, as ElementaryFile4F20, ElementaryFile6F09 and
        // ElementaryFile6F60 do.
        arrReference = HexString.parse("6F06 04");

        content = HexString.parse("00 00 00 00 00 00");

        this.parent = parent;
    }

    public static ElementaryFile6F5B create(SimFile parent) {
        return new ElementaryFile6F5B(parent);
    }
}
