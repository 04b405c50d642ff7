/*
 * Defines one fixed transparent elementary file, built only through create because the constructor
 * is private.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x6F56 with a single content byte, so its size is 1. SFI 5 appears as 0x28.
 */
public final class ElementaryFile6F56 extends SimFile {
    private ElementaryFile6F56(SimFile parent) {
        fileId = 0x6f56;
        sfi = 5;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 04");
        // The single content byte is 00, so the file starts zeroed rather than FF-filled like
        // several siblings.
        content = HexString.parse("00");
        this.parent = parent;
    }

    public static ElementaryFile6F56 create(SimFile parent) {
        return new ElementaryFile6F56(parent);
    }
}
