package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Transparent EF 0x6FC4. Every byte of its content is FF.
 */
public final class ElementaryFile6FC4 extends SimFile {

    private ElementaryFile6FC4(SimFile parent) {
        // No SFI is assigned here, as in EfServiceProviderName and ElementaryFile6F57, so sfi
        // keeps whatever starting value SimFile gives it.
        fileId = 0x6fc4;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 04");
        content = HexString.parse("FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF");
        this.parent = parent;
    }

    public static ElementaryFile6FC4 create(SimFile parent) {
        return new ElementaryFile6FC4(parent);
    }

}
