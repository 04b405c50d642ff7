/*
 * Creates transparent working file 0x6F5C under AdfFid7FF0, whose fixed content is three FF bytes.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class ElementaryFile6F5C extends SimFile {

    private ElementaryFile6F5C(SimFile parent) {
        fileId = 0x6f5c;
        // SFIs are written in hex, so 0x10 is sixteen and comes right after the 0x0f that
        // ElementaryFile6F5B uses.
        sfi = 0x10;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;

        arrReference = HexString.parse("6F06 03");
        content = HexString.parse("FF FF FF");
        this.parent = parent;
    }

    public static ElementaryFile6F5C create(SimFile parent) {
        return new ElementaryFile6F5C(parent);
    }
}
