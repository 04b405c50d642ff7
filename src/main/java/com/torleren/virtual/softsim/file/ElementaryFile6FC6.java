/*
 * Defines one fixed linear elementary file that keeps its data as records, created through create
 * under a given parent.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Linear EF 0x6FC6 with one 8-byte record. Its descriptor is 42 21 00 08 01, its size is 8, and
 * SFI 26 appears as 0xD0.
 */
public final class ElementaryFile6FC6 extends SimFile {
    private ElementaryFile6FC6(SimFile parent) {
        fileId = 0x6fc6;
        sfi = 26;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.LINEAR;
        arrReference = HexString.parse("6F06 01");
        // Linear files hold data in records, not content. This add relies on SimFile having
        // already created the list, because Java runs superclass initialisation before this body.
        records.add(HexString.parse("DD DD DD 00 00 FF FE 01"));
        this.parent = parent;
    }

    public static ElementaryFile6FC6 create(SimFile parent) {
        return new ElementaryFile6FC6(parent);
    }
}
