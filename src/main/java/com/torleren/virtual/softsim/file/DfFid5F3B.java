/*
 * Creates directory node 0x5F3B, which takes its parent from the caller and holds two child files
 * created with this node as their parent.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class DfFid5F3B extends SimFile {

    private DfFid5F3B(SimFile parent) {
        fileId = 0x5f3b;
        fileType = FileType.DF;
        shareability = Shareability.SHAREABLE;
        // Unlike AdfFid7FF0 and DfFid7F10, which give "2F06 01", this directory points at 0x6F06,
        // the fileId of EfAccessRules.
        arrReference = HexString.parse("6F06 01");
        this.parent = parent;
        children.add(ElementaryFile4F20.create(this));
        children.add(ElementaryFile4F52.create(this));
    }

    public static DfFid5F3B create(SimFile parent) {
        return new DfFid5F3B(parent);
    }

}
