/*
 * Creates transparent working file 0x6F05 under AdfFid7FF0, whose fixed content is the two bytes
 * FF FF.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class ElementaryFile6F05 extends SimFile {

    private ElementaryFile6F05(SimFile parent) {
        fileId = 0x6f05;
        // EfIccid uses the same SFI 0x02, but MasterFile is its parent, not AdfFid7FF0.
        sfi = 0x02;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;

        arrReference = HexString.parse("6F06 02");
        content = HexString.parse("FF FF");
        this.parent = parent;
    }

    public static ElementaryFile6F05 create(SimFile parent) {
        return new ElementaryFile6F05(parent);
    }
}
