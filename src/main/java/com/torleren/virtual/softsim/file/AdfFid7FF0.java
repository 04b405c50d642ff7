/*
 * Builds one application directory node of the simulated card's file tree. A private constructor
 * fills the SimFile fields with fixed values and then attaches a fixed list of 30 child files, and
 * create is the only way to get an instance. The parent comes from the caller, and this node
 * passes itself as parent to every child factory, so the tree is wired from the top down while it
 * is being built.
 */
package com.torleren.virtual.softsim.file;

import com.torleren.virtual.softsim.codec.HexString;

public final class AdfFid7FF0 extends SimFile {

    private AdfFid7FF0(SimFile parent) {
        fileId = 0x7ff0;
        dfName = HexString.parse("A0000000871002FF86FFFF89FFFFFFFF");
        fileType = FileType.ADF;
        shareability = Shareability.SHAREABLE;
        arrReference = HexString.parse("2F06 01");
        this.parent = parent;
        // The id, name, type, ARR reference and parent are all set before the first add, so each
        // child factory already sees them. The order of the add calls fixes each child's position
        // in the list.
        children.add(ElementaryFile6F05.create(this));
        children.add(EfAccessRules.create(this));
        children.add(ElementaryFile6F07.create(this));
        children.add(ElementaryFile6F08.create(this));
        children.add(ElementaryFile6F09.create(this));
        children.add(ElementaryFile6F31.create(this));
        children.add(ElementaryFile6F38.create(this));
        children.add(EfServiceProviderName.create(this));
        children.add(ElementaryFile6F56.create(this));
        children.add(ElementaryFile6F57.create(this));
        children.add(ElementaryFile6F5B.create(this));
        children.add(ElementaryFile6F5C.create(this));
        children.add(ElementaryFile6F60.create(this));
        children.add(ElementaryFile6F61.create(this));
        children.add(ElementaryFile6F62.create(this));
        children.add(ElementaryFile6F73.create(this));
        children.add(ElementaryFile6F78.create(this));
        children.add(ElementaryFile6F7B.create(this));
        children.add(ElementaryFile6F7E.create(this));
        children.add(ElementaryFile6FAD.create(this));
        children.add(ElementaryFile6FB7.create(this));
        children.add(ElementaryFile6FC4.create(this));
        children.add(ElementaryFile6FC5.create(this));
        children.add(ElementaryFile6FC6.create(this));
        children.add(ElementaryFile6FCD.create(this));
        children.add(ElementaryFile6FD9.create(this));
        // DfFid5F3A.create returns a new object each time, so this child is a separate instance
        // from the DfFid5F3A that DfFid7F10 adds.
        children.add(DfFid5F3A.create(this));
        children.add(DfFid5F3B.create(this));
        children.add(ElementaryFile6FE3.create(this));
        children.add(ElementaryFile6FE4.create(this));
    }

    public static AdfFid7FF0 create(SimFile parent) {
        return new AdfFid7FF0(parent);
    }

}
