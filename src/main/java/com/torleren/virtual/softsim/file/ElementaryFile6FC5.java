/*
 * Creates linear working file 0x6FC5 under AdfFid7FF0, holding a single fixed record.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class ElementaryFile6FC5 extends SimFile {

    private ElementaryFile6FC5(SimFile parent) {
        fileId = 0x6fc5;
        sfi = 0x19;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.LINEAR;
        arrReference = HexString.parse("6F06 01");
        // 43 0D is followed by 13 bytes and 45 06 by six, giving 23 bytes in all. If either value
        // changes, its length byte must change with it.
        records.add(HexString.parse("43 0D 52 65 64 74 65 61 20 4D 6F 62 69 6C 65 45 06 52 65 64 74 65 61"));
        this.parent = parent;
    }

    public static ElementaryFile6FC5 create(SimFile parent) {
        return new ElementaryFile6FC5(parent);
    }
}
