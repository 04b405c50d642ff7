/*
 * Creates linear working file 0x6FB7 under AdfFid7FF0, with one fixed four-byte record: FF FF FF
 * 00.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class ElementaryFile6FB7 extends SimFile {

    private ElementaryFile6FB7(SimFile parent) {
        fileId = 0x6fb7;
        // SFI 0x01 is also used by ElementaryFile4F20, which lives under DfFid5F3B instead.
        sfi = 0x01;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.LINEAR;
        arrReference = HexString.parse("6F06 01");
        records.add(HexString.parse("FF FF FF 00"));
        this.parent = parent;
    }

    public static ElementaryFile6FB7 create(SimFile parent) {
        return new ElementaryFile6FB7(parent);
    }

}
