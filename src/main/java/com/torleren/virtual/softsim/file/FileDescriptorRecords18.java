package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Working EF with transparent structure, SFI 18 and one content byte. Every attribute is fixed
 * here; only the parent comes from the caller.
 */
public final class FileDescriptorRecords18 extends SimFile {
    private FileDescriptorRecords18(SimFile parent) {
        fileId = 28465;
        sfi = 18;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        path = HexString.parse("6F06 03");
        content = HexString.parse("50");
        this.parent = parent;
    }

    public static FileDescriptorRecords18 create(SimFile parent) {
        return new FileDescriptorRecords18(parent);
    }

}
