/*
 * Describes application DF 7F40 under a given parent. The private constructor fills the inherited
 * SimFile fields, so create is the only way to obtain an instance, and each call returns a new
 * one.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * This ADF has no structure, so its control parameters carry descriptor 0x78, the 0x84 DF name and
 * the PIN template, but no size or SFI.
 */
public final class AdfFid7F40 extends SimFile {
    private AdfFid7F40(SimFile parent) {
        fileId = 0x7f40;
        dfName = HexString.parse("A00000015141434C00");
        fileType = FileType.ADF;
        shareability = Shareability.SHAREABLE;
        arrReference = HexString.parse("2F06 01");
        this.parent = parent;
    }

    public static AdfFid7F40 create(SimFile parent) {
        return new AdfFid7F40(parent);
    }
}
