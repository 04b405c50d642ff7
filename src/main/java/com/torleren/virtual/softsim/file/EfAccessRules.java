/*
 * Creates linear working file 0x6F06 holding four fixed records. Across the shown files,
 * arrReference values pair 0x6F06 with a byte from 01 to 04.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class EfAccessRules extends SimFile {

    private EfAccessRules(SimFile parent) {
        fileId = 0x6f06;
        sfi = 0x17;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.LINEAR;


        arrReference = HexString.parse("6F06 01");

        // Records are stored in the order they are added. Each length byte must match the bytes
        // after it: in A4 06 83 01 0A 95 01 08, the 06 covers the six bytes that follow.
        records.add(HexString.parse("80 01 01 90 00 80 01 1A A4 06 83 01 0A 95 01 08"));
        records.add(HexString.parse("80 01 01 90 00 80 01 02 A4 06 83 01 01 95 01 08 80 01 18 A4 06 83 01 0A 95 01 08"));
        records.add(HexString.parse("80 01 01 A4 06 83 01 01 95 01 08 80 01 1A A4 06 83 01 0A 95 01 08"));
        records.add(HexString.parse("80 01 03 A4 06 83 01 01 95 01 08 80 01 18 A4 06 83 01 0A 95 01 08"));
        this.parent = parent;
    }

    public static EfAccessRules create(SimFile parent) {
        return new EfAccessRules(parent);
    }

}
