/*
 * Creates linear working file 0x2F06 with two fixed records. This is the id named by the "2F06 01"
 * references in this class, MasterFile, EfIccid, DfFid7F10 and AdfFid7FF0.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class ElementaryFile2F06 extends SimFile {

    private ElementaryFile2F06(SimFile parent) {
        fileId = 0x2f06;
        sfi = 0x06;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.LINEAR;
        arrReference = HexString.parse("2F06 01");
        // These two records match the first two records of EfAccessRules byte for byte. Editing
        // one class does not change the other.
        records.add(HexString.parse("80 01 01 90 00 80 01 1A A4 06 83 01 0A 95 01 08"));

        records.add(HexString.parse("80 01 01 90 00 80 01 02 A4 06 83 01 01 95 01 08 80 01 18 A4 06 83 01 0A 95 01 08"));
        this.parent = parent;
    }

    public static ElementaryFile2F06 create(SimFile parent) {
        return new ElementaryFile2F06(parent);
    }

}
