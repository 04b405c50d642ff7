/*
 * Creates transparent working file 0x6F60 under AdfFid7FF0, with a fixed content built from a
 * repeated five-byte group.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class ElementaryFile6F60 extends SimFile {

    private ElementaryFile6F60(SimFile parent) {
        fileId = 0x6f60;
        sfi = 0x0a;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;

        arrReference = HexString.parse("6F06 04");

        // The group FF FF FF 00 00 repeats eight times, giving 40 bytes. ElementaryFile6F61 starts
        // with exactly the same content.
        content = HexString.parse("FF FF FF 00 00 FF FF FF 00 00 FF FF FF 00 00 FF FF FF 00 00 FF FF FF 00 00 FF FF FF 00 00 FF FF FF 00 00 FF FF FF 00 00");

        this.parent = parent;
    }

    public static ElementaryFile6F60 create(SimFile parent) {
        return new ElementaryFile6F60(parent);
    }
}
