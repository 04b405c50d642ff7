/*
 * Defines one fixed transparent elementary file that is created only through the static factory,
 * under the parent the caller passes.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x6F7B holding 12 FF bytes (size 0x000C). SFI 13 appears as 0x68 in its control
 * parameters.
 */
public final class ElementaryFile6F7B extends SimFile {
    private ElementaryFile6F7B(SimFile parent) {
        fileId = 0x6f7b;
        sfi = 13;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 04");
        // Every content byte is FF, and the count of twelve fixes the reported size.
        content = HexString.parse("FF FF FF FF FF FF FF FF FF FF FF FF");
        this.parent = parent;
    }

    public static ElementaryFile6F7B create(SimFile parent) {
        return new ElementaryFile6F7B(parent);
    }
}
