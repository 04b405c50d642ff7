/*
 * Builds transparent EF 0x6FAD, SFI 0x03, with four fixed content bytes, under the parent given to
 * create.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x6FAD, a child of AdfFid7FF0.
 */
public final class ElementaryFile6FAD extends SimFile {

    private ElementaryFile6FAD(SimFile parent) {
        fileId = 0x6fad;
        sfi = 0x03;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 01");
        // Four bytes: 00 00 00 02.
        content = HexString.parse("00 00 00 02");
        this.parent = parent;
    }

    /**
     * The constructor is private and runs again on every call, so each parent gets its own
     * separate instance.
     */
    public static ElementaryFile6FAD create(SimFile parent) {
        return new ElementaryFile6FAD(parent);
    }
}
