/*
 * Tracks the selection state of one channel over a tree of SimFile nodes: the current DF, the
 * current ADF and the current EF. Each public select method finds a target by file ID, path, short
 * ID, AID, parent or first child DF. It then hands the target to the private select, which moves
 * the three pointers according to the target's type and returns it. A missing target yields absent
 * and leaves the state alone. Paths go through resolvePath, starting at the root for absolute
 * paths or at the current DF for relative ones. The root and the AID-to-ADF map are set at
 * creation and passed unchanged into every copy.
 */
package com.torleren.virtual.softsim.file;

import com.google.common.base.Preconditions;
import com.google.common.base.Optional;
import com.torleren.virtual.softsim.codec.HexString;

import java.util.Map;

import javax.annotation.Nullable;

public class FileNavigator {
    private final SimFile root;
    private final Map<HexString, SimFile> adfByAid;

    /**
     * The current DF; for an EF target, select stores the EF's parent here instead, so relative
     * lookups search the EF's siblings.
     */
    private SimFile current;

    @Nullable
    private SimFile currentAdf;

    @Nullable
    private SimFile currentEf;

    private FileNavigator(SimFile root, Map<HexString, SimFile> adfByAid) {
        this.root = root;
        this.adfByAid = adfByAid;

        current = root;
        currentAdf = null;
        currentEf = null;
    }
    private FileNavigator(SimFile root, Map<HexString, SimFile> adfByAid,
                          SimFile current, @Nullable SimFile currentAdf, @Nullable SimFile currentEf) {
        this.root = root;
        this.adfByAid = adfByAid;
        this.current = current;
        this.currentAdf = currentAdf;
        this.currentEf = currentEf;
    }

    public static FileNavigator create(SimFile root, Map<HexString, SimFile> adfByAid) {
        return new FileNavigator(root, adfByAid);
    }

    // A reset navigator starts at the root; otherwise the current DF and ADF carry over.
    public static FileNavigator copy(FileNavigator navigator, boolean reset) {
        // Either way the copy starts with no current EF and reuses the source's root and AID map.
        if (!reset) {
            return new FileNavigator(
                    navigator.root, navigator.adfByAid, navigator.current, navigator.currentAdf, null);
        }
        return new FileNavigator(navigator.root, navigator.adfByAid);
    }

    /**
     * Null gives absent with no state change; an MF, DF or ADF becomes the current DF and drops
     * the current EF, and an ADF also becomes the current ADF through the fall-through.
     */
    private Optional<SimFile> select(@Nullable SimFile file) {
        if (file != null) {
            switch (file.getFileType()) {
                case ADF:
                    currentAdf = file;
                    // This is also the CURRENT DF!
                case MF:
                case DF:
                    current = file;
                    currentEf = null;
                    break;

                case INTERNAL_EF:
                case WORKING_EF:
                    // checkNotNull throws NullPointerException if an EF has no parent.
                    current = Preconditions.checkNotNull(file.getParent());
                    currentEf = file.select();
                    break;
            }
            // Returns the target file itself, not the value returned by file.select().
            return Optional.of(file);
        }
        return Optional.absent();
    }

    /**
     * Follows path one ID at a time from node, matching each ID against the children of the node
     * reached so far, while 0x7FFF jumps to the current ADF wherever the walk is. An empty path
     * returns node itself, and an unmatched ID or an absent ADF yields null; from the root,
     * {0x7FFF, 0x1234} reaches the current ADF and then its child 0x1234.
     */
    @Nullable
    private SimFile resolvePath(SimFile node, short[] path) {
        for (short id : path) {
            // Once a step fails, node is null, so the remaining IDs are skipped and null is
            // returned.
            if (node == null) break;
            SimFile next = null;
            // 0x7FFF stands for the current ADF
            if (id == 0x7FFF) {
                next = currentAdf;
            } else {
                for (SimFile child : node.getChildren()) {
                    if (child.getFileId() == id) {
                        next = child;
                        break;
                    }
                }
            }
            node = next;
        }
        return node;
    }

    public Optional<SimFile> getCurrent() {
        return Optional.of(current);
    }

    public Optional<SimFile> getCurrentAdf() {
        return Optional.fromNullable(currentAdf);
    }

    public Optional<SimFile> getCurrentEf() {
        return Optional.fromNullable(currentEf);
    }

    public Optional<SimFile> selectRoot() {
        return select(root);
    }

    /**
     * Search order is: the current ADF for 0x7FFF, the current DF's children, its parent, the
     * parent's children (the current DF included), then the root for 0x3F00; the first match wins,
     * so a duplicated ID resolves to the earliest one found.
     */
    public Optional<SimFile> selectById(short fileId) {
        if (fileId == 0x7FFF) {
            return select(currentAdf);
        }

        for (SimFile file : current.getChildren()) {
            if (file.getFileId() == fileId) {
                return select(file);
            }
        }

        SimFile parent = current.getParent();
        if (parent != null) {
            if (parent.getFileId() == fileId) {
                return select(parent);
            }
            for (SimFile file : parent.getChildren()) {
                if (file.getFileId() == fileId) {
                    return select(file);
                }
            }
        }

        // Only reached when no nearby file has this ID, so a nearby file with ID 0x3F00 is chosen
        // over the root.
        if (fileId == 0x3F00) {
            return selectRoot();
        }

        return Optional.absent();
    }

    /**
     * Takes the first DF or ADF child in getChildren order.
     */
    public Optional<SimFile> selectChildDf() {
        for (SimFile child : current.getChildren()) {
            if (child.getFileType() == FileType.DF || child.getFileType() == FileType.ADF) {
                return select(child);
            }
        }
        return Optional.absent();
    }

    /**
     * Gives absent with no change when the current DF has no parent.
     */
    public Optional<SimFile> selectParent() {
        return select(current.getParent());
    }

    /**
     * With close false the ADF is selected like any other ADF; an AID not in the map gives absent.
     */
    public Optional<SimFile> selectByAid(HexString aid, boolean close) {
        if (adfByAid.containsKey(aid)) {
            SimFile adf = adfByAid.get(aid);
            if (close) {
                // Closing only succeeds for the ADF that is current; otherwise nothing changes.
                if (currentAdf != adf) {
                    return Optional.absent();
                }
                // currentAdf is cleared first, then selectRoot makes the root the current DF and
                // drops the current EF.
                currentAdf = null;
                return selectRoot();

            } else {
                return select(adf);
            }
        }
        return Optional.absent();
    }

    public Optional<SimFile> selectAbsolute(short[] path) {
        return select(resolvePath(root, path));
    }

    public Optional<SimFile> selectRelative(short[] path) {
        return select(resolvePath(current, path));
    }

    /**
     * Only the current DF's direct children are searched, and the first one with a matching SFI
     * wins.
     */
    public Optional<SimFile> selectByShortId(byte sfi) {
        for (SimFile child : current.getChildren()) {
            if (child.getSfi() == sfi) {
                return select(child);
            }
        }
        return Optional.absent();
    }

}
