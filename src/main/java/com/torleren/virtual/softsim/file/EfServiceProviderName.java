/*
 * Defines a shareable transparent working EF with identifier 6F46 and 17 bytes of preset content;
 * it sets no short identifier, so its FCP carries an empty SFI entry.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class EfServiceProviderName extends SimFile {
    private EfServiceProviderName(SimFile parent) {
        fileId = 0x6f46;
        fileType = FileType.WORKING_EF;
        shareability = Shareability.SHAREABLE;
        structure = EfStructure.TRANSPARENT;
        arrReference = HexString.parse("6F06 01");
        content = HexString.parse(
                "00 52 65 64 74 65 61 FF FF FF FF FF FF FF FF FF FF"
        );
        this.parent = parent;
    }

    public static EfServiceProviderName create(SimFile parent) {
        return new EfServiceProviderName(parent);
    }
}
