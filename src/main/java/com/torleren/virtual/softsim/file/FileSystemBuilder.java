package com.torleren.virtual.softsim.file;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.torleren.virtual.softsim.codec.HexString;
import com.torleren.virtual.softsim.codec.HexStringBuilder;
import com.torleren.virtual.softsim.codec.TlvEntry;

import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class FileSystemBuilder {
    // Walks the file tree breadth-first and fills the content of the known files.
    public static FileNavigator buildFileSystem(String imsi, String iccid,
            String acc, String spn, String apn, int defaultAccessTech, String hplmn,
            List<String> ehplmns, String rplmn, List<String> oplmns,
            List<String> fplmns, int highestFid) {
        // A file's content is replaced only when its input is non-empty; otherwise it is left
        // untouched. Every file is visited once, breadth-first.
        SimFile root = MasterFile.createRoot();
        Map<HexString, SimFile> adfMap = new HashMap<>();
        Queue<SimFile> queue = new LinkedList<>();
        SimFile file = root;
        do {
            switch (file.getFileId()) {
                case 0x2FE2:
                    file.content = encodeAid(iccid);
                    break;
                case 0x6F07:
                    file.content = encodeAidPrefix(imsi);
                    break;
                case 0x6F46:
                    if (!spn.isEmpty()) {
                        file.content = encodeName(spn);
                    }
                    break;
                case 0x6F57:
                    if (!apn.isEmpty()) {
                        file.content = encodeAidFromAscii(apn);
                    }
                    break;
                case 0x6F61:
                    if (!oplmns.isEmpty()) {
                        file.content = encodeRecordTable(oplmns, defaultAccessTech);
                    }
                    break;
                case 0x6F62:
                    if (!hplmn.isEmpty()) {
                        file.content = encodeLinearRecords(hplmn, defaultAccessTech);
                    }
                    break;
                case 0x6F73:
                    if (!rplmn.isEmpty()) {
                        file.content = encodeFilePath7(rplmn);
                    }
                    break;
                case 0x6F78:
                    if (!acc.isEmpty()) {
                        file.content = encodeFileId(acc);
                    }
                    break;
                case 0x6F7B:
                    if (!fplmns.isEmpty()) {
                        file.content = encodePathList(fplmns);
                    }
                    break;
                case 0x6F7E:
                    if (!rplmn.isEmpty()) {
                        file.content = encodeFilePath4(rplmn);
                    }
                    break;
                case 0x6FAD:
                    if (!hplmn.isEmpty()) {
                        file.content = encodeFileSize(getNamePart(hplmn));
                    }
                    break;
                case 0x6FCD: {
                    // The set drops duplicate entries, and its iteration order, so the entry order
                    // in the file, is not fixed.
                    Set<String> paths = new HashSet<>();
                    if (!rplmn.isEmpty()) paths.add(rplmn);
                    for (String plmn : oplmns) {
                        // Only the name part is kept, so "12345:2" adds "12345".
                        paths.add(getNamePart(plmn));
                    }
                    if (!paths.isEmpty()) {
                        file.content = encodeSet(paths);
                    }
                    break;
                }
                case 0x6FD9:
                    if (!ehplmns.isEmpty()) {
                        file.content = encodeFileIds(ehplmns);
                    }
                    break;
                case 0x6FE3:
                    if (!rplmn.isEmpty()) {
                        file.content = encodeFilePath12(rplmn);
                    }
                    break;
                default:
                    break;
            }

            if (file.getFileType() == FileType.ADF) {
                // ADFs are keyed by DF name, so a repeated name keeps the ADF met last.
                adfMap.put(file.getDfName(), file);
            }

            for (SimFile child : file.getChildren()) {
                queue.add(child);
            }

            file = queue.poll();
        } while (file != null);
        return FileNavigator.create(root, adfMap);
    }

    private static HexString encodeAidPrefix(String imsi) {
        Preconditions.checkArgument(!imsi.isEmpty() && imsi.length() <= 15);
        StringBuilder builder = new StringBuilder();
        builder.append(imsi.length() % 2 != 0 ? "9" : "1").append(imsi);
        for (int i = 0; i < 15 - imsi.length(); ++i) {
            builder.append("F");
        }
        // With 15 digits the data is "9" plus 15 digits, and the length byte is 15/2+1 = 8. With
        // 14 digits it is "1" plus 14 digits plus "F", and the length byte is still 8.
        byte len = (byte) (imsi.length() / 2 + 1);
        HexString pref = HexString.parse(builder.toString()).swapNibbles();
        return HexString.builder().addByte(len).addHexString(pref).build();
    }

    private static HexString encodeAid(String aid) {
        Preconditions.checkArgument(!aid.isEmpty() && aid.length() <= 20);
        // Pads with F to 20 hex digits (10 bytes); for example, 19 digits get one F.
        int count = 20 - aid.length();
        for (int i = 0; i < count; ++i) {
            aid += "F";
        }
        return HexString.parse(aid).swapNibbles();
    }

    private static HexString encodeFileId(String fid) {
        Preconditions.checkArgument(fid.length() <= 4);
        // Left-pads with zeros to 4 hex digits, so "1" becomes "0001".
        int count = 4 - fid.length();
        for (int i = 0; i < count; ++i) {
            fid = "0" + fid;
        }
        return HexString.parse(fid);
    }

    private static HexString encodeName(String name) {
        // Both branches give 17 bytes, a leading 00 and then 16 bytes. ASCII holds up to 16 chars
        // padded with FF. The other branch holds 80, up to 7 UTF-16BE chars (14 bytes) and one FF.
        // For example, "AB" becomes 00 41 42 and then 14 FF.
        HexStringBuilder builder = HexString.builder().addHex("00");

        byte[] bytes;
        int count;
        if (CharMatcher.ascii().matchesAllOf(name)) {
            if (name.length() > 16) {
                name = name.substring(0, 16);
            }
            try {
                bytes = name.getBytes("US-ASCII");
            } catch (UnsupportedEncodingException e) {
                throw Throwables.propagate(e);
            }
            count = 16 - name.length();
        } else {
            if (name.length() > 7) {
                name = name.substring(0, 7);
            }
            try {
                bytes = name.getBytes("UTF-16BE");
            } catch (UnsupportedEncodingException e) {
                throw Throwables.propagate(e);
            }
            builder.addHex("80");
            count = 16 - (name.length() * 2 + 1);
        }

        builder.addBytes(bytes);
        for (int i = 0; i < count; ++i) {
            builder.addHex("FF");
        }
        return builder.build();
    }

    private static HexString encodeSet(Iterable<String> paths) {
        HexStringBuilder inner = HexString.builder();
        for (String path : paths) {
            inner.addHexString(encodeFileIdPath(path));
        }
        // The concatenated paths sit in a 0x80 entry inside a constructed 0xA3 entry.
        return TlvEntry.constructed((byte) 0xA3,
                TlvEntry.create((byte) 0x80, inner.build())).toBytes();
    }

    private static HexString encodeAidFromAscii(String aid) {
        Preconditions.checkArgument(CharMatcher.ascii().matchesAllOf(aid));
        byte[] asciiAid;
        try {
            asciiAid = aid.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw Throwables.propagate(e);
        }
        return HexString.builder().addHex("01")
                .addHexString(TlvEntry.create((byte) 0xDD, HexString.ofBytes(asciiAid)).toBytes())
                .build();
    }

    private static HexString encodeFileSize(String minSize) {
        // "12345" gives 00 00 00 02 and "123456" gives 00 00 00 03.
        Preconditions.checkArgument(minSize.length() == 5 || minSize.length() == 6);
        return HexString.builder().addHex("00 00 00")
                .addByte((byte) (minSize.length() - 3)).build();
    }

    /**
     * The three path encoders differ only in the leading FF count (4, 7 or 12) and the trailer.
     * The 3-byte path always follows the FF run.
     */
    private static HexString encodeFilePath4(String fencepath) {
        return HexString.builder().addHex("FF FF FF FF")
                .addHexString(encodeFileIdPath(fencepath))
                .addHex("12 34 00 00").build();
    }

    private static HexString encodeFilePath7(String fencepath) {
        return HexString.builder().addHex("FF FF FF FF FF FF FF")
                .addHexString(encodeFileIdPath(fencepath))
                .addHex("12 34 00 00").build();
    }

    private static HexString encodeFilePath12(String fencepath) {
        return HexString.builder().addHex("FF FF FF FF FF FF FF FF FF FF FF FF")
                .addHexString(encodeFileIdPath(fencepath))
                .addHex("12 34 00").build();
    }

    private static HexString encodeFileIds(List<String> fids) {
        HexStringBuilder builder = HexString.builder();
        for (String fid : fids) {
            builder.addHexString(encodeFileIdPath(fid));
        }
        // Pads to at least one 3-byte entry. Longer lists are written in full.
        for (int i = 0; i < 1 - fids.size(); ++i) {
            builder.addHex("FF FF FF");
        }
        return builder.build();
    }

    private static HexString encodeLinearRecords(String records, int weight) {
        HexStringBuilder builder = HexString.builder();
        Map.Entry<String, Integer> entry = parseNameAndSize(records, weight);
        HexString fid = encodeFileIdPath(entry.getKey());
        int i = 0;
        // Each entry is the 3-byte path followed by one 2-byte pattern, so a size of 3 yields
        // three 5-byte entries.
        for (HexString check : encodeAccessPatterns(entry.getValue())) {
            builder.addHexString(fid).addHexString(check);
            ++i;
        }
        // Pads to at least one 5-byte entry.
        for (int j = 0; j < 1 - i; ++j) {
            builder.addHex("FF FF FF 00 00");
        }
        return builder.build();
    }

    private static HexString encodeRecordTable(List<String> ontology, int weight) {
        HexStringBuilder builder = HexString.builder();
        int i = 0;
        for (String path : ontology) {
            Map.Entry<String, Integer> entry = parseNameAndSize(path, weight);
            HexString fid = encodeFileIdPath(entry.getKey());
            for (HexString check : encodeAccessPatterns(entry.getValue())) {
                builder.addHexString(fid).addHexString(check);
                ++i;
            }
        }
        // Pads to 8 entries of 5 bytes (40 bytes). More entries are written in full, not cut off.
        for (int j = 0; j < 8 - i; ++j) {
            builder.addHex("FF FF FF 00 00");
        }
        return builder.build();
    }

    private static HexString encodePathList(List<String> pathList) {
        HexStringBuilder builder = HexString.builder();
        for (String path : pathList) {
            builder.addHexString(encodeFileIdPath(path));
        }
        // Pads to 4 entries of 3 bytes (12 bytes). Longer lists are not cut off.
        for (int i = 0; i < 4 - pathList.size(); ++i) {
            builder.addHex("FF FF FF");
        }
        return builder.build();
    }

    private static String getNamePart(String path) {
        return com.google.common.base.Splitter.on(':').split(path).iterator().next();
    }

    /**
     * "123456:3" gives ("123456", 3). A missing or non-numeric size falls back to weight.
     */
    private static Map.Entry<String, Integer> parseNameAndSize(String details, int weight) {
        List<String> parts = com.google.common.base.Splitter.on(':').limit(2).splitToList(details);
        String path = parts.get(0);
        int size;
        try {
            size = parts.size() > 1 ? Integer.parseInt(parts.get(1)) : weight;
        } catch (NumberFormatException e) {
            size = weight;
        }
        return new AbstractMap.SimpleImmutableEntry<>(path, size);
    }

    private static HexString encodeFileIdPath(String aid) {
        Preconditions.checkArgument(aid.length() == 5 || aid.length() == 6);
        // Before the nibble swap, "12345" becomes "123F45" and "123456" becomes "123645". Any
        // other length fails the check above.
        StringBuilder sb = new StringBuilder(aid.substring(0, 3));
        if (aid.length() != 6) {
            sb.append('F');
        } else {
            sb.append(aid.charAt(5));
        }
        sb.append(aid.substring(3, 5));
        return HexString.parse(sb.toString()).swapNibbles();
    }

    private static List<HexString> encodeAccessPatterns(int bits) {
        switch (bits) {
            // Any value outside 1..3 is treated like 0, giving a single "00 00" pattern.
            default:
            case 0:
                return com.google.common.collect.ImmutableList.of(HexString.parse("00 00"));
            case 1:
                return com.google.common.collect.ImmutableList.of(HexString.parse("00 80"));
            case 2:
                return com.google.common.collect.ImmutableList.of(HexString.parse("80 00"), HexString.parse("00 80"));
            case 3:
                return com.google.common.collect.ImmutableList.of(HexString.parse("40 00"), HexString.parse("80 00"), HexString.parse("00 80"));
        }
    }

}
