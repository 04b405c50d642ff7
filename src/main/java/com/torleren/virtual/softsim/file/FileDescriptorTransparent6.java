package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent working EF with SFI 6 and two content bytes. It uses the same path string as
 * FileDescriptorRecords18, and only the parent is supplied.
 */
public final class FileDescriptorTransparent6 extends SimFile {
    private FileDescriptorTransparent6(SimFile parent) {
        fileId = 28536;
        sfi = 6;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        path = HexString.parse("6F06 03");
        content = HexString.parse("00 01");
        this.parent = parent;
    }

    public static FileDescriptorTransparent6 create(SimFile parent) {
        return new FileDescriptorTransparent6(parent);
    }

}
