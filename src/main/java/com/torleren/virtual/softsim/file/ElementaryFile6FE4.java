/*
 * Defines one fixed linear elementary file holding a single record, created through create under a
 * parent. Its structure is LINEAR, so it carries records instead of a content value.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Linear EF with a single record, so its size equals that record's length. After select, one
 * appendRecord writes record 1 and a second returns false. SFI 24 appears as 0xC0.
 */
public final class ElementaryFile6FE4 extends SimFile {
    private ElementaryFile6FE4(SimFile parent) {
        fileId = 0x6fe4;
        sfi = 24;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.LINEAR;
        arrReference = HexString.parse("6F06 04");
        // This single all-FF entry sets both the record count and the record length that the file
        // reports.
        records.add(HexString.parse("FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF"));
        this.parent = parent;
    }

    public static ElementaryFile6FE4 create(SimFile parent) {
        return new ElementaryFile6FE4(parent);
    }
}
