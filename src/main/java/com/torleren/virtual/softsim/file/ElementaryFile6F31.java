/*
 * Defines one fixed working elementary file that create hangs under a given parent; nothing
 * besides the parent varies between instances.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Working EF with transparent structure, SFI 18 and one content byte. Every attribute is fixed
 * here; only the parent comes from the caller.
 */
public final class ElementaryFile6F31 extends SimFile {
    private ElementaryFile6F31(SimFile parent) {
        fileId = 0x6f31;
        sfi = 18;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        // The same ARR reference bytes are used by ElementaryFile6F78, ElementaryFile6FCD and
        // ElementaryFile6FD9.
        arrReference = HexString.parse("6F06 03");
        content = HexString.parse("50");
        this.parent = parent;
    }

    public static ElementaryFile6F31 create(SimFile parent) {
        return new ElementaryFile6F31(parent);
    }

}
