/*
 * Builds the 5F3A directory entry as a shareable DF with a fixed ARR reference. The private
 * constructor leaves the static create factory as the only way to make one.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * DF entry. The constructor does not assign sfi, structure or content, so they keep whatever
 * SimFile holds by default.
 */
public final class DfFid5F3A extends SimFile {
    private DfFid5F3A(SimFile parent) {
        fileId = 0x5f3a;
        fileType = FileType.DF;
        shareability = Shareability.SHAREABLE;
        arrReference = HexString.parse("6F06 01");
        this.parent = parent;
    }

    public static DfFid5F3A create(SimFile parent) {
        return new DfFid5F3A(parent);
    }

}
