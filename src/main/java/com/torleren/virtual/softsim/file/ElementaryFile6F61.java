/*
 * Creates transparent working file 0x6F61 under AdfFid7FF0, with a fixed 40-byte content made of
 * repeated five-byte groups.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class ElementaryFile6F61 extends SimFile {

    private ElementaryFile6F61(SimFile parent) {
        fileId = 0x6f61;
        sfi = 0x11;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;

        // Compared with ElementaryFile6F60, this file differs only in its id, its SFI 0x11 and its
        // pairing byte 03 instead of 04. The content bytes are identical.
        arrReference = HexString.parse("6F06 03");
        content = HexString.parse("FF FF FF 00 00 FF FF FF 00 00 FF FF FF 00 00 FF FF FF 00 00 FF FF FF 00 00 FF FF FF 00 00 FF FF FF 00 00 FF FF FF 00 00");
        this.parent = parent;
    }

    public static ElementaryFile6F61 create(SimFile parent) {
        return new ElementaryFile6F61(parent);
    }
}
