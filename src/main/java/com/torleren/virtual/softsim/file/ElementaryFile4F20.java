/*
 * Creates transparent working file 0x4F20 under DfFid5F3B. Its fixed content is nine bytes: eight
 * FF bytes followed by 07.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class ElementaryFile4F20 extends SimFile {

    private ElementaryFile4F20(SimFile parent) {
        fileId = 0x4f20;
        // ElementaryFile6FB7 also uses SFI 0x01, but it sits under AdfFid7FF0 rather than
        // DfFid5F3B.
        sfi = 0x01;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;

        arrReference = HexString.parse("6F06 04");
        content = HexString.parse("FF FF FF FF FF FF FF FF 07");
        this.parent = parent;
    }

    public static ElementaryFile4F20 create(SimFile parent) {
        return new ElementaryFile4F20(parent);
    }

}
