/*
 * Defines one fixed working elementary file; create passes the parent to the private constructor,
 * which sets everything else.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent working EF with SFI 6 and two content bytes. It uses the same ARR reference as
 * ElementaryFile6F31, and only the parent is supplied.
 */
public final class ElementaryFile6F78 extends SimFile {
    private ElementaryFile6F78(SimFile parent) {
        fileId = 0x6f78;
        sfi = 6;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 03");
        // Two bytes, 00 then 01, are parsed fresh for each new instance.
        content = HexString.parse("00 01");
        this.parent = parent;
    }

    public static ElementaryFile6F78 create(SimFile parent) {
        return new ElementaryFile6F78(parent);
    }

}
