/*
 * Defines one fixed transparent elementary file whose only caller-supplied attribute is the
 * parent, passed through create into the private constructor.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x6F08 with SFI 8, written as 0x40. The content is one leading byte followed by
 * FF fill, and writes may extend it.
 */
public final class ElementaryFile6F08 extends SimFile {
    private ElementaryFile6F08(SimFile parent) {
        fileId = 0x6f08;
        sfi = 8;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 04");
        // A leading 07 followed by FF bytes; this parsed value becomes the instance's starting
        // content.
        content = HexString.parse("07 FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF");
        this.parent = parent;
    }

    public static ElementaryFile6F08 create(SimFile parent) {
        return new ElementaryFile6F08(parent);
    }
}
