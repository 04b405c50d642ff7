/*
 * Builds transparent EF 0x6F07, SFI 0x07, with nine fixed content bytes, under the parent passed
 * to create.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x6F07, a child of AdfFid7FF0.
 */
public final class ElementaryFile6F07 extends SimFile {

    private ElementaryFile6F07(SimFile parent) {
        fileId = 0x6f07;
        sfi = 0x07;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 03");
        // Nine bytes: 08 followed by eight FF.
        content = HexString.parse("08 FF FF FF FF FF FF FF FF");
        this.parent = parent;
    }

    /**
     * The constructor is private, so this is the only way to build one, and each call returns a
     * new instance.
     */
    public static ElementaryFile6F07 create(SimFile parent) {
        return new ElementaryFile6F07(parent);
    }
}
