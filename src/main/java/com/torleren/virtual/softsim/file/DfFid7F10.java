/*
 * Creates directory node 0x7F10 with its parent from the caller. Its two children are a fresh
 * EfAccessRules and a fresh DfFid5F3A, each created with this node as parent.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class DfFid7F10 extends SimFile {

    private DfFid7F10(SimFile parent) {
        fileId = 0x7f10;
        fileType = FileType.DF;
        shareability = Shareability.SHAREABLE;
        arrReference = HexString.parse("2F06 01");
        this.parent = parent;
        children.add(EfAccessRules.create(this));
        children.add(DfFid5F3A.create(this));
    }

    public static DfFid7F10 create(SimFile parent) {
        return new DfFid7F10(parent);
    }
}
