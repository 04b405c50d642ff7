/*
 * Models one node of a SIM file tree: subclasses fill the protected fields and either transparent
 * content or a record list, and this class serves reads, updates and FCP encoding from them.
 * buildFcp assembles tag-length-value entries built with TlvEntry inside a 0x62 template, choosing
 * entries by file type. Record operations share a 1-based record pointer that select resets to 0.
 * readNextRecord, readPreviousRecord, appendRecord and insertRecord move it, then call readRecord
 * or updateRecord with record number 0, meaning the current record. Each operation first checks
 * the structure and throws IllegalStateException on the wrong kind of file.
 */
package com.torleren.virtual.softsim.file;

import com.google.common.base.Preconditions;
import com.google.common.base.Optional;
import com.torleren.virtual.softsim.codec.HexString;
import com.torleren.virtual.softsim.codec.HexStringBuilder;
import com.torleren.virtual.softsim.codec.TlvEntry;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public abstract class SimFile {
    /**
     * Left null when a file has no parent; getParent returns it as is.
     */
    @Nullable
    protected SimFile parent;

    /**
     * File identifier of this file.
     */
    protected short fileId;
    /**
     * Short file identifier, where 0 means none and buildSfi then emits an empty 0x88 entry; it is
     * encoded shifted left by 3, e.g. 30 becomes 0xF0.
     */
    protected byte sfi;
    protected FileType fileType;
    protected HexString arrReference;
    /**
     * Must be set for an ADF, since buildFcp calls buildDfNameTlv for ADFs and that throws while
     * this is empty.
     */
    protected HexString dfName = HexString.EMPTY;
    /**
     * buildFileSizeTlv rejects UNAVAILABLE, so any EF must set TRANSPARENT or LINEAR before
     * buildFcp is called.
     */
    protected EfStructure structure = EfStructure.UNAVAILABLE;
    protected Shareability shareability;

    protected HexString content = HexString.EMPTY;
    /**
     * Used only by LINEAR files; list index i holds record number i + 1.
     */
    protected final ArrayList<HexString> records = new ArrayList<>();

    protected final List<SimFile> children = new ArrayList<>();
    // 1-based number of the current record, 0 while no record is selected
    private int recordPointer;

    /**
     * Throws unless content holds 1 to 65535 bytes, the range of the two-byte size entry.
     */
    private int transparentSize() {
        Preconditions.checkState(content.length() > 0 && content.length() < 65536);
        return content.length();
    }

    /**
     * Allows 1 to 254 records, matching the record numbers 1 to 254 that readRecord and
     * updateRecord accept.
     */
    private int recordCount() {
        Preconditions.checkState(records.size() > 0 && records.size() < 255);
        return records.size();
    }

    /**
     * With no records the loop leaves 0 and the check throws; the result fits the single length
     * byte of the descriptor.
     */
    private int maxRecordLength() {
        int size = 0;
        for (HexString record : records) {
            size = size >= record.length() ? size : record.length();
        }
        Preconditions.checkState(size > 0 && size < 256);
        return size;
    }

    /**
     * Tag 0x80 with a two-byte size: content length for TRANSPARENT, or record count times longest
     * record for LINEAR, e.g. records of 28 and 21 bytes give 2 * 28 = 56.
     */
    private HexString buildFileSizeTlv() {
        int size = 0;
        Preconditions.checkState(structure != EfStructure.UNAVAILABLE);
        switch (structure) {
            case TRANSPARENT:
                size = transparentSize();
                break;
            case LINEAR:
                size = recordCount() * maxRecordLength();
                break;
        }
        return TlvEntry.create(
                (byte) 0x80,
                HexString.ofShort((short) size)
        ).toBytes();
    }

    /**
     * Bit 6 (0x40) marks shareable, bits 5 to 3 hold the type with 111 for anything but the two EF
     * types, bits 2 to 0 the structure; a shareable linear working EF gives 0x42, a shareable DF
     * with UNAVAILABLE structure 0x78.
     */
    private byte buildDescriptorByte() {
        byte descriptor = 0;

        switch (shareability) {
            case UNSHAREABLE:
                descriptor = 0b00;
                break;
            case SHAREABLE:
                descriptor = 0b01 << 6;
                break;
        }

        switch (fileType) {
            case WORKING_EF:
                descriptor |= 0b000;
                break;
            case INTERNAL_EF:
                descriptor |= 0b001 << 3;
                break;
            default:
                descriptor |= 0b111 << 3;
        }

        switch (structure) {
            case TRANSPARENT:
                descriptor |= 0b001;
                break;
            case LINEAR:
                descriptor |= 0b010;
                break;
        }

        return descriptor;
    }

    /**
     * LINEAR files append a two-byte record length with high byte 0 and a one-byte record count,
     * e.g. 42 21 00 1C 02 for two records, longest 28 bytes.
     */
    private HexString buildFileDescriptor() {
        HexStringBuilder builder = HexString.builder();
        builder.addByte(buildDescriptorByte());
        builder.addHex("21");

        if (structure == EfStructure.LINEAR) {
            builder
                    .addHex("00")
                    .addByte((byte) maxRecordLength())
                    .addByte((byte) recordCount());
        }

        return TlvEntry.create((byte) 0x82, builder.build()).toBytes();
    }

    private HexString buildFileIdentifier() {
        return TlvEntry.create((byte) 0x83, HexString.ofShort(fileId)).toBytes();
    }

    private HexString buildSfi() {
        return TlvEntry.create((byte) 0x88,
                (sfi != 0) ? HexString.ofByte((byte) (sfi << 3)) : HexString.EMPTY
        ).toBytes();
    }

    private HexString buildLifeCycle() {
        return TlvEntry.create((byte) 0x8a, HexString.parse("05")).toBytes();
    }

    private HexString buildArrReference() {
        return TlvEntry.create((byte) 0x8b, arrReference).toBytes();
    }

    private HexString buildAccessTemplate() {
        return TlvEntry.create((byte) 0x80, HexString.parse("71")).toBytes();
    }

    private HexString buildProprietaryTemplate() {
        return TlvEntry.create((byte) 0xa5, buildAccessTemplate()).toBytes();
    }

    private HexString buildPinStatusTemplate() {
        return TlvEntry.create((byte) 0xc6,
                HexString.parse("90 01 00 83 01 01")
        ).toBytes();
    }

    public short getFileId() {
        return fileId;
    }

    /**
     * From 0 the pointer first jumps past the last record, so with 2 records the first call reads
     * record 2; on record 1 it returns absent without moving.
     */
    public Optional<HexString> readPreviousRecord() {
        Preconditions.checkState(structure == EfStructure.LINEAR);
        if (recordPointer == 1) {
            return Optional.absent();
        }
        if (recordPointer == 0) {
            recordPointer = recordCount() + 1;
        }
        recordPointer--;
        return readRecord(0);
    }

    /**
     * Number 0 means the current record; fails for no selection or a number past the end, so it
     * replaces in place and never grows the list, though a new length changes maxRecordLength.
     */
    public boolean updateRecord(int recordNumber, HexString record) {
        Preconditions.checkState(structure == EfStructure.LINEAR);
        Preconditions.checkArgument(recordNumber >= 0 && recordNumber < 255);
        Preconditions.checkArgument(record.length() > 0 && record.length() < 256);
        if (recordNumber == 0) {
            recordNumber = recordPointer;
        }
        if (recordNumber == 0 || recordNumber > recordCount()) {
            return false;
        }
        records.set(recordNumber - 1, record);
        return true;
    }

    /**
     * Advances the pointer and overwrites the record there, so the record count never grows; at
     * the last record it returns false and leaves the pointer.
     */
    public boolean appendRecord(HexString record) {
        Preconditions.checkState(structure == EfStructure.LINEAR);
        if (recordPointer < recordCount()) {
            ++recordPointer;
            return updateRecord(0, record);
        } else {
            return false;
        }
    }

    /**
     * Steps the pointer back exactly as readPreviousRecord does, from 0 to the last record, then
     * overwrites that record; on record 1 it fails unchanged.
     */
    public boolean insertRecord(HexString record) {
        Preconditions.checkState(structure == EfStructure.LINEAR);
        if (recordPointer == 1) {
            return false;
        }
        if (recordPointer == 0) {
            recordPointer = recordCount() + 1;
        }
        recordPointer--;
        return updateRecord(0, record);
    }

    public HexString getDfName() {
        return dfName;
    }

    public byte getSfi() {
        return sfi;
    }

    public FileType getFileType() {
        return fileType;
    }

    public @Nullable SimFile getParent() {
        return parent;
    }

    /**
     * Returns the list itself, so changes made by callers alter this file's children.
     */
    public List<SimFile> getChildren() {
        return children;
    }

    /**
     * Resets the pointer so the next readNextRecord returns record 1 and the next
     * readPreviousRecord the last.
     */
    SimFile select() {
        this.recordPointer = 0;
        return this;
    }

    public HexString buildDfNameTlv() {
        Preconditions.checkState(!dfName.isEmpty());
        return TlvEntry.create((byte) 0x84, dfName).toBytes();
    }

    /**
     * Entries are written in this order: descriptor, identifier, DF name (ADF only), proprietary,
     * life cycle, ARR reference, PIN status (MF, DF, ADF), then size and SFI (EFs only).
     */
    public HexString buildFcp() {
        HexStringBuilder builder = HexString.builder()
                .addHexString(buildFileDescriptor())
                .addHexString(buildFileIdentifier());
        if (fileType == FileType.ADF) {
            builder.addHexString(buildDfNameTlv());
        }
        builder.addHexString(buildProprietaryTemplate())
                .addHexString(buildLifeCycle())
                .addHexString(buildArrReference());
        if (fileType == FileType.MF || fileType == FileType.DF || fileType == FileType.ADF) {
            builder.addHexString(buildPinStatusTemplate());
        }
        // For an EF this throws if structure is UNAVAILABLE or the content or records are empty.
        if (fileType == FileType.INTERNAL_EF || fileType == FileType.WORKING_EF) {
            builder.addHexString(buildFileSizeTlv()).addHexString(buildSfi());
        }
        return TlvEntry.create((byte) 0x62, builder.build()).toBytes();
    }

    /**
     * Length 0 means up to the end, capped at 256, e.g. from index 5 of 17 bytes it returns 12.
     * Absent when startIndex is past the end; startIndex equal to the size with length 0 gives an
     * empty slice.
     */
    public Optional<HexString> readBinary(int startIndex, int length) {
        Preconditions.checkState(structure == EfStructure.TRANSPARENT);
        Preconditions.checkArgument(startIndex >= 0 && startIndex < 32768);
        Preconditions.checkArgument(length >= 0 && length < 256);
        if (startIndex > transparentSize()) {
            return Optional.absent();
        }
        if (length == 0) {
            length = content.length() - startIndex;
            if (length > 256) {
                length = 256;
            }
        }
        return Optional.of(content.slice(startIndex, startIndex + length));
    }

    /**
     * Keeps bytes before startIndex and any after startIndex + length, so writing past the end
     * extends content, e.g. 4 bytes at index 15 of 17 give 19 bytes. Throws on empty content;
     * returns false unchanged if startIndex is beyond the end or the result reaches 65536 bytes.
     */
    public boolean updateBinary(int startIndex, HexString data) {
        Preconditions.checkState(structure == EfStructure.TRANSPARENT);
        Preconditions.checkArgument(startIndex >= 0 && startIndex < 32768);
        int length = data.length();
        Preconditions.checkArgument(length >= 0 && length < 256);
        if (startIndex > transparentSize()) {
            return false;
        }
        HexStringBuilder builder = HexString.builder()
                .addHexString(content.slice(0, startIndex))
                .addHexString(data);
        if (startIndex + length < transparentSize()) {
            builder.addHexString(content.sliceFrom(startIndex + length));
        }
        HexString newContent = builder.build();
        if (newContent.length() < 65536) {
            content = newContent;
            return true;
        }
        return false;
    }

    /**
     * Reads without moving the pointer; number 0 means the current record, and absent covers no
     * selection or a number beyond the count.
     */
    public Optional<HexString> readRecord(int recordNumber) {
        Preconditions.checkState(structure == EfStructure.LINEAR);
        Preconditions.checkArgument(recordNumber >= 0 && recordNumber < 255);
        if (recordNumber == 0) {
            recordNumber = recordPointer;
        }
        if (recordNumber == 0 || recordNumber > recordCount()) {
            return Optional.absent();
        }
        return Optional.of(records.get(recordNumber - 1));
    }

    /**
     * With pointer 0 it returns record 1; at the last record it returns absent and keeps the
     * pointer, so it never wraps.
     */
    public Optional<HexString> readNextRecord() {
        Preconditions.checkState(structure == EfStructure.LINEAR);
        if (recordPointer < recordCount()) {
            ++recordPointer;
            return readRecord(0);
        } else {
            return Optional.absent();
        }
    }
}
