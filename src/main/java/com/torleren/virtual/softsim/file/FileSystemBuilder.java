/*
 * Fills the card's file tree with subscriber data and wraps it in a FileNavigator. buildFileSystem
 * visits every node breadth-first from the root made by MasterFile.createRoot, picks an encoder by
 * file ID and records each ADF under its DF name for AID selection. The private encoders turn
 * digit strings into fixed-size hex images. PLMN lists get filler entries up to a fixed count, the
 * IMSI and ICCID get F digits and names get FF bytes. Every PLMN written to a file goes through
 * encodePlmn's digit layout.
 */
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
            List<String> fplmns, int simType) {
        SimFile root = MasterFile.createRoot();
        Map<HexString, SimFile> adfMap = new HashMap<>();
        // A FIFO queue with a do-while gives breadth-first order: the root is handled before
        // anything is polled, and the loop ends when poll returns null on an empty queue.
        Queue<SimFile> queue = new LinkedList<>();
        SimFile file = root;
        do {
            // Matching uses the file ID alone, so an ID found under several DFs gets the same
            // content each time; apart from the ICCID and IMSI cases, a file whose input is empty
            // keeps the content the tree gave it.
            switch (file.getFileId()) {
                case 0x2FE2:
                    // Always written; encodeIccid and encodeImsi throw IllegalArgumentException on
                    // an empty or too long value, which aborts the whole build.
                    file.content = encodeIccid(iccid);
                    break;
                case 0x6F07:
                    file.content = encodeImsi(imsi);
                    break;
                case 0x6F46:
                    if (!spn.isEmpty()) {
                        file.content = encodeName(spn);
                    }
                    break;
                case 0x6F57:
                    if (!apn.isEmpty()) {
                        file.content = encodeApn(apn);
                    }
                    break;
                case 0x6F61:
                    if (!oplmns.isEmpty()) {
                        // Each OPLMN may carry its own ':'-separated access technology; any OPLMN
                        // without one uses defaultAccessTech.
                        file.content = encodeOplmnsWithAct(oplmns, defaultAccessTech);
                    }
                    break;
                case 0x6F62:
                    if (!hplmn.isEmpty()) {
                        file.content = encodeHplmnWithAct(hplmn, defaultAccessTech);
                    }
                    break;
                case 0x6F73:
                    if (!rplmn.isEmpty()) {
                        file.content = encodePsLoci(rplmn);
                    }
                    break;
                case 0x6F78:
                    if (!acc.isEmpty()) {
                        file.content = encodeAcc(acc);
                    }
                    break;
                case 0x6F7B:
                    if (!fplmns.isEmpty()) {
                        file.content = encodeFplmns(fplmns);
                    }
                    break;
                case 0x6F7E:
                    if (!rplmn.isEmpty()) {
                        file.content = encodeLoci(rplmn);
                    }
                    break;
                case 0x6FAD:
                    if (!hplmn.isEmpty()) {
                        // Only the PLMN part counts, so "00101:2" still gives a length of 2.
                        file.content = encodeMncLength(getPlmnPart(hplmn));
                    }
                    break;
                case 0x6FCD: {
                    // The set drops duplicates, so an RPLMN equal to an OPLMN's PLMN part is
                    // written once; rplmn is added as given, without stripping a ':' suffix, and
                    // HashSet order is unspecified, so entries need not follow input order.
                    Set<String> plmns = new HashSet<>();
                    if (!rplmn.isEmpty()) plmns.add(rplmn);
                    for (String plmn : oplmns) {
                        // Only the PLMN part is kept, so "12345:2" adds "12345".
                        plmns.add(getPlmnPart(plmn));
                    }
                    if (!plmns.isEmpty()) {
                        file.content = encodePlmnSet(plmns);
                    }
                    break;
                }
                case 0x6FD9:
                    if (!ehplmns.isEmpty()) {
                        file.content = encodeEhplmns(ehplmns);
                    }
                    break;
                case 0x6FE3:
                    if (!rplmn.isEmpty()) {
                        file.content = encodeEpsLoci(rplmn);
                    }
                    break;
                default:
                    break;
            }

            if (file.getFileType() == FileType.ADF) {
                // A later ADF with an equal DF name replaces the earlier one in the map.
                adfMap.put(file.getDfName(), file);
            }

            for (SimFile child : file.getChildren()) {
                queue.add(child);
            }

            file = queue.poll();
        } while (file != null);
        return FileNavigator.create(root, adfMap);
    }

    /**
     * Writes a parity digit (9 for odd length, 1 for even), the digits and F padding to 16 digits,
     * swaps nibbles and prepends a length byte. A 15-digit IMSI gives "9" plus 15 digits, no
     * padding, length 15/2+1 = 8; a 14-digit one gives "1", 14 digits and one F, also length 8.
     */
    private static HexString encodeImsi(String imsi) {
        Preconditions.checkArgument(!imsi.isEmpty() && imsi.length() <= 15);
        StringBuilder builder = new StringBuilder();
        builder.append(imsi.length() % 2 != 0 ? "9" : "1").append(imsi);
        for (int i = 0; i < 15 - imsi.length(); ++i) {
            builder.append("F");
        }
        byte len = (byte) (imsi.length() / 2 + 1);
        HexString pref = HexString.parse(builder.toString()).swapNibbles();
        return HexString.builder().addByte(len).addHexString(pref).build();
    }

    /**
     * Right-pads with F to 20 digits before swapping nibbles, so a 19-digit ICCID ends in one F;
     * more than 20 digits throws IllegalArgumentException.
     */
    private static HexString encodeIccid(String iccid) {
        Preconditions.checkArgument(!iccid.isEmpty() && iccid.length() <= 20);
        int count = 20 - iccid.length();
        for (int i = 0; i < count; ++i) {
            iccid += "F";
        }
        return HexString.parse(iccid).swapNibbles();
    }

    /**
     * Left-pads with 0 to four hex digits, so "1" becomes "0001"; more than four characters throws
     * IllegalArgumentException.
     */
    private static HexString encodeAcc(String acc) {
        Preconditions.checkArgument(acc.length() <= 4);
        int count = 4 - acc.length();
        for (int i = 0; i < count; ++i) {
            acc = "0" + acc;
        }
        return HexString.parse(acc);
    }

    /**
     * Produces a 00 byte and then 16 bytes of name. ASCII names keep up to 16 characters, one byte
     * each, padded with FF. Other names keep up to 7 UTF-16 units, written as 80 plus two bytes
     * per unit and padded with FF to the same 16 bytes. For example, "Café" gives 80, 8 bytes and
     * 7 FF.
     */
    private static HexString encodeName(String name) {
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

    /**
     * Each element must be a 5- or 6-digit PLMN, or encodePlmn throws IllegalArgumentException.
     */
    private static HexString encodePlmnSet(Iterable<String> plmns) {
        HexStringBuilder inner = HexString.builder();
        for (String plmn : plmns) {
            inner.addHexString(encodePlmn(plmn));
        }
        // The concatenated PLMNs sit in a 0x80 entry inside a constructed 0xA3 entry.
        return TlvEntry.constructed((byte) 0xA3,
                TlvEntry.create((byte) 0x80, inner.build())).toBytes();
    }

    /**
     * Writes 01 followed by a DD entry holding the APN's raw ASCII bytes, dots included; a
     * non-ASCII APN throws IllegalArgumentException.
     */
    private static HexString encodeApn(String apn) {
        Preconditions.checkArgument(CharMatcher.ascii().matchesAllOf(apn));
        byte[] asciiApn;
        try {
            asciiApn = apn.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw Throwables.propagate(e);
        }
        return HexString.builder().addHex("01")
                .addHexString(TlvEntry.create((byte) 0xDD, HexString.ofBytes(asciiApn)).toBytes())
                .build();
    }

    /**
     * The last byte counts the digits after the first three, so "00101" gives 00 00 00 02 and
     * "001010" gives 00 00 00 03.
     */
    private static HexString encodeMncLength(String plmn) {
        Preconditions.checkArgument(plmn.length() == 5 || plmn.length() == 6);
        return HexString.builder().addHex("00 00 00")
                .addByte((byte) (plmn.length() - 3)).build();
    }

    /**
     * The three location encoders differ only in the leading FF count (4, 7 or 12) and the
     * trailer. The 3-byte PLMN always follows the FF run.
     */
    private static HexString encodeLoci(String plmn) {
        return HexString.builder().addHex("FF FF FF FF")
                .addHexString(encodePlmn(plmn))
                .addHex("12 34 00 00").build();
    }

    private static HexString encodePsLoci(String plmn) {
        return HexString.builder().addHex("FF FF FF FF FF FF FF")
                .addHexString(encodePlmn(plmn))
                .addHex("12 34 00 00").build();
    }

    private static HexString encodeEpsLoci(String plmn) {
        return HexString.builder().addHex("FF FF FF FF FF FF FF FF FF FF FF FF")
                .addHexString(encodePlmn(plmn))
                .addHex("12 34 00").build();
    }

    private static HexString encodeEhplmns(List<String> plmns) {
        HexStringBuilder builder = HexString.builder();
        for (String plmn : plmns) {
            builder.addHexString(encodePlmn(plmn));
        }
        // 1 - size is positive only for an empty list, so one FF FF FF filler is written then;
        // otherwise every PLMN is written with no cap.
        for (int i = 0; i < 1 - plmns.size(); ++i) {
            builder.addHex("FF FF FF");
        }
        return builder.build();
    }

    private static HexString encodeHplmnWithAct(String hplmn, int defaultAccessTech) {
        HexStringBuilder builder = HexString.builder();
        Map.Entry<String, Integer> entry = parsePlmnAndAccessTech(hplmn, defaultAccessTech);
        HexString plmn = encodePlmn(entry.getKey());
        int i = 0;
        // Each entry is the 3-byte PLMN followed by one 2-byte pattern, so an access technology of
        // 3 yields three 5-byte entries.
        for (HexString accessTech : encodeAccessTechs(entry.getValue())) {
            builder.addHexString(plmn).addHexString(accessTech);
            ++i;
        }
        // i counts written entries, so the filler appears only when encodeAccessTechs returned no
        // patterns.
        for (int j = 0; j < 1 - i; ++j) {
            builder.addHex("FF FF FF 00 00");
        }
        return builder.build();
    }

    private static HexString encodeOplmnsWithAct(List<String> oplmns, int defaultAccessTech) {
        HexStringBuilder builder = HexString.builder();
        int i = 0;
        for (String oplmn : oplmns) {
            Map.Entry<String, Integer> entry = parsePlmnAndAccessTech(oplmn, defaultAccessTech);
            HexString plmn = encodePlmn(entry.getKey());
            for (HexString accessTech : encodeAccessTechs(entry.getValue())) {
                builder.addHexString(plmn).addHexString(accessTech);
                ++i;
            }
        }
        // Pads with 5-byte fillers to eight entries (40 bytes); "12345:2" plus "00101" with
        // default 0 yields 2 + 1 entries and 5 fillers, while more than eight entries are all
        // written with no filler.
        for (int j = 0; j < 8 - i; ++j) {
            builder.addHex("FF FF FF 00 00");
        }
        return builder.build();
    }

    private static HexString encodeFplmns(List<String> plmns) {
        HexStringBuilder builder = HexString.builder();
        for (String plmn : plmns) {
            builder.addHexString(encodePlmn(plmn));
        }
        // Pads to four 3-byte entries, so one PLMN gives 12 bytes with three fillers; longer lists
        // are written whole.
        for (int i = 0; i < 4 - plmns.size(); ++i) {
            builder.addHex("FF FF FF");
        }
        return builder.build();
    }

    /**
     * Returns the text before the first ':', or the whole string if there is none, so "123456:3"
     * gives "123456" and "" gives "".
     */
    private static String getPlmnPart(String plmnWithAct) {
        return com.google.common.base.Splitter.on(':').split(plmnWithAct).iterator().next();
    }

    /**
     * "123456:3" gives ("123456", 3). A missing or non-numeric access technology falls back to
     * defaultAccessTech.
     */
    private static Map.Entry<String, Integer> parsePlmnAndAccessTech(String plmnWithAct, int defaultAccessTech) {
        // limit(2) keeps everything after the first ':' together, so "12345:1:2" has "1:2" as its
        // second part, fails to parse and uses the default.
        List<String> parts = com.google.common.base.Splitter.on(':').limit(2).splitToList(plmnWithAct);
        String plmn = parts.get(0);
        int accessTech;
        try {
            accessTech = parts.size() > 1 ? Integer.parseInt(parts.get(1)) : defaultAccessTech;
        } catch (NumberFormatException e) {
            accessTech = defaultAccessTech;
        }
        return new AbstractMap.SimpleImmutableEntry<>(plmn, accessTech);
    }

    /**
     * Reorders the digits as d1 d2 d3, then d6 (or F for five digits), then d4 d5, before the
     * nibble swap: "00101" becomes "001F01" and "123456" becomes "123645"; other lengths throw
     * IllegalArgumentException.
     */
    private static HexString encodePlmn(String plmn) {
        Preconditions.checkArgument(plmn.length() == 5 || plmn.length() == 6);
        StringBuilder sb = new StringBuilder(plmn.substring(0, 3));
        if (plmn.length() != 6) {
            sb.append('F');
        } else {
            sb.append(plmn.charAt(5));
        }
        sb.append(plmn.substring(3, 5));
        return HexString.parse(sb.toString()).swapNibbles();
    }

    /**
     * Returns 1, 1, 2 or 3 two-byte patterns for values 0 to 3; default shares case 0, so any
     * other value, negative included, yields the single 00 00.
     */
    private static List<HexString> encodeAccessTechs(int accessTech) {
        switch (accessTech) {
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
