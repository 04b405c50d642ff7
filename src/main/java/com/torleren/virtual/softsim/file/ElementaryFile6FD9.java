/*
 * Defines one fixed transparent elementary file created only through create, with the parent as
 * its sole input.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x6FD9 with 3 bytes of content. SFI 29 appears as 0xE8 in its control parameters.
 */
public final class ElementaryFile6FD9 extends SimFile {
    private ElementaryFile6FD9(SimFile parent) {
        fileId = 0x6fd9;
        sfi = 29;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 03");
        // Three FF bytes, parsed again for every instance.
        content = HexString.parse("FF FF FF");
        this.parent = parent;
    }

    public static ElementaryFile6FD9 create(SimFile parent) {
        return new ElementaryFile6FD9(parent);
    }
}
