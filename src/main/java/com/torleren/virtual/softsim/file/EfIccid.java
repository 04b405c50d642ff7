package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x2FE2 that MasterFile creates. FileSystemBuilder writes the profile's ICCID
 * over its 10-byte content.
 */
public final class EfIccid extends SimFile {

    private EfIccid(SimFile parent) {
        fileId = 0x2fe2;
        // SFI 0x02 is also used by ElementaryFile6F05, but that file sits under AdfFid7FF0, not
        // under the master file.
        sfi = 0x02;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("2F06 01");
        content = HexString.parse("98 58 02 00 00 00 00 00 00 04");
        this.parent = parent;
    }

    public static EfIccid create(SimFile parent) {
        return new EfIccid(parent);
    }
}
