/*
 * Defines one fixed transparent elementary file whose 13 content bytes and other attributes are
 * constant apart from the parent.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x6FCD with 13 bytes of content (size 0x000D). SFI 27 appears as 0xD8 in its
 * control parameters.
 */
public final class ElementaryFile6FCD extends SimFile {
    private ElementaryFile6FCD(SimFile parent) {
        fileId = 0x6fcd;
        sfi = 27;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 03");
        // These thirteen bytes are taken verbatim, and their count sets the reported size.
        content = HexString.parse("A3 0B 80 09 64 F0 00 64 F0 10 64 F0 30");
        this.parent = parent;
    }

    public static ElementaryFile6FCD create(SimFile parent) {
        return new ElementaryFile6FCD(parent);
    }
}
