/*
 * Creates transparent working file 0x6F62, holding one FF FF FF 00 00 group. This is the same
 * five-byte group that ElementaryFile6F60 and ElementaryFile6F61 repeat eight times.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class ElementaryFile6F62 extends SimFile {

    private ElementaryFile6F62(SimFile parent) {
        fileId = 0x6f62;
        sfi = 0x13;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;

        arrReference = HexString.parse("6F06 03");

        content = HexString.parse("FF FF FF 00 00");

        this.parent = parent;
    }

    public static ElementaryFile6F62 create(SimFile parent) {
        return new ElementaryFile6F62(parent);
    }
}
