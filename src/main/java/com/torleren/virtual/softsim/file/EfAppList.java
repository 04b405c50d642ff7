/*
 * Defines a shareable linear working EF with identifier 2F00 and short identifier 30, holding two
 * preset records; create attaches the given parent.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class EfAppList extends SimFile {
    private EfAppList(SimFile parent) {
        fileId = 0x2f00;
        sfi = 30;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.LINEAR;
        arrReference = HexString.parse("2F06 01");
        // The records differ in length, so SimFile's FCP uses the longer one as the record length
        // and as the size per record.
        records.add(HexString.parse(
                "61 1A 4F 10 A0 00 00 00 87 10 02 FF 86 FF FF 89 FF FF FF FF 50 06 52 65 64 74 65 61"
        ));
        records.add(HexString.parse(
                "61 13 4F 09 A0 00 00 01 51 41 43 4C 00 50 06 52 65 64 74 65 61"
        ));
        this.parent = parent;
    }

    public static EfAppList create(SimFile parent) {
        return new EfAppList(parent);
    }
}
