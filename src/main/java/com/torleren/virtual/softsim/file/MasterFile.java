package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

/**
 * Root MF 0x3F00. createRoot builds the whole tree at once through the child constructors.
 */
public final class MasterFile extends SimFile {

    private MasterFile() {
        fileId = 0x3f00;
        fileType = FileType.MF;
        shareability = Shareability.SHAREABLE;
        arrReference = HexString.parse("2F06 01");
        // root of the file tree, so it has no parent
        parent = null;
        // Children are added after the fields above, so each child already sees the root's id,
        // type and ARR reference set. The order of the add calls fixes their positions in the list.
        children.add(EfAppList.create(this));
        children.add(ElementaryFile2F05.create(this));
        children.add(ElementaryFile2F06.create(this));
        children.add(EfIccid.create(this));
        children.add(DfFid7F10.create(this));
        children.add(AdfFid7FF0.create(this));
        children.add(AdfFid7F40.create(this));
    }

    public static MasterFile createRoot() {
        return new MasterFile();
    }

}
