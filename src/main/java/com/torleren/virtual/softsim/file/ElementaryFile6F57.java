/*
 * Defines one fixed transparent elementary file built by create under a caller-given parent.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x6F57 with 3 bytes of content. sfi stays 0, so its 0x88 entry has an empty
 * value.
 */
public final class ElementaryFile6F57 extends SimFile {
    private ElementaryFile6F57(SimFile parent) {
        // Unlike most sibling files, no sfi is assigned here, so that field keeps the value
        // SimFile gives it.
        fileId = 0x6f57;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 04");
        content = HexString.parse("01 DD 00");
        this.parent = parent;
    }

    public static ElementaryFile6F57 create(SimFile parent) {
        return new ElementaryFile6F57(parent);
    }
}
