/*
 * Defines one fixed elementary file that create attaches under a parent, so every instance of this
 * class carries identical attributes.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent working EF with SFI 5 whose two content bytes are both FF. All attributes are fixed;
 * only the parent comes from the caller.
 */
public final class ElementaryFile2F05 extends SimFile {
    private ElementaryFile2F05(SimFile parent) {
        fileId = 0x2f05;
        sfi = 5;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("2F06 02");
        // The literal is parsed again on every construction, so each instance starts from these
        // two bytes.
        content = HexString.parse("FF FF");
        this.parent = parent;
    }

    public static ElementaryFile2F05 create(SimFile parent) {
        return new ElementaryFile2F05(parent);
    }

}
