package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * DF entry. The constructor does not assign sfi, structure or content, so they keep whatever
 * SimFile holds by default.
 */
public final class FileDescriptorDedicated extends SimFile {
    private FileDescriptorDedicated(SimFile parent) {
        fileId = 24378;
        fileType = FileType.DF;
        shareability = Shareability.SHAREABLE;
        path = HexString.parse("6F06 01");
        this.parent = parent;
    }

    public static FileDescriptorDedicated create(SimFile parent) {
        return new FileDescriptorDedicated(parent);
    }

}
