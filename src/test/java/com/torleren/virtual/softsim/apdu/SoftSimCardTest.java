/*
 * Drives one manufactured USIM card with raw command APDUs and checks each answer byte for byte,
 * status word included. Each test gets a card built fresh by manufacture, so selections, open
 * channels and written files never carry over between tests. send is the only path to the card: it
 * turns hex text into bytes for processApdu and turns the answer back into hex without spaces.
 */
package com.torleren.virtual.softsim.apdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.torleren.virtual.softsim.codec.HexString;

import org.junit.Before;
import org.junit.Test;

/**
 * The card as ImsiDatabase.buildSoftSimProfile joins it: CardProfile.create, then
 * CardFactory.manufacture with no rotation table (an HPLMN outside the table's prefixes), then
 * command APDUs through processApdu. Keys are 3GPP TS 35.208 test set 1.
 */
public class SoftSimCardTest {
    private static final String K = "465b5ce8b199b49faa5f0a2ee238a6bc";
    private static final String OPC = "cd63cb71954a9f4e48a5994e37a02baf";
    private static final String RAND = "23553cbe9637a89d218ae64dae47bf35";
    private static final String AUTN = "55f328b43577b9b94a9ffac354dfafb3";
    private static final String USIM_AID = "A0000000871002FF86FFFF89FFFFFFFF";
    /**
     * FCP of the USIM ADF as SELECT by name and STATUS both return it; the 8410 part is the
     * DF-name tag carrying the 16-byte USIM_AID.
     */
    private static final String USIM_FCP = "622F82027821" + "83027FF0" + "8410" + USIM_AID
            + "A5038001718A01058B032F0601C606900100830101";

    private CardApplet card;

    @Before
    public void manufacture() {
        CardProfile profile = CardProfile.create("001010123456789", K, OPC, "89860012345678901234",
                "0001", "Test", "internet", 0, "00101", ImmutableList.<String>of(), "00101",
                ImmutableList.<String>of(), ImmutableList.<String>of(), 0, 0,
                "0102030405060708090A0B0C0D0E0F1011121314", "com.mobile.iroaming");
        // The IMSI, K, OPc, ICCID and 20-byte hash given to create are the values the read,
        // authenticate and GET DATA tests expect back.
        card = CardFactory.manufacture(profile, null);
    }

    private String send(String apdu) {
        return HexString.ofBytes(card.processApdu(HexString.parse(apdu).toByteArray())).toString()
                .replace(" ", "");
    }

    @Test
    public void selectAnswersFcp() {
        // P1 00 selects by file ID and P2 04 asks for the FCP; the MF's FCP ends with the same
        // tail as the ADF's but has no DF-name tag.
        assertEquals("621D82027821" + "83023F00" + "A5038001718A01058B032F0601C606900100830101" + "9000",
                send("00A40004023F00"));
        assertEquals(USIM_FCP + "9000", send("00A4040410" + USIM_AID));
        // EF_IMSI: transparent working EF, 9 bytes, SFI 7.
        assertEquals("62" + "1C820241218302" + "6F07" + "A5038001718A01058B036F0603" + "80020009" + "880138" + "9000",
                send("00A40004026F07"));
    }

    @Test
    public void readBinaryEncodesImsiAndIccid() {
        send("00A4040410" + USIM_AID);
        send("00A4000C026F07");
        // IMSI 001010123456789 has 15 digits: length byte 08, then 09 holds the odd-length marker
        // 9 with the first digit 0, and each later digit pair is swapped, so 01 reads 10 and 89
        // reads 98.
        assertEquals("080910101032547698" + "9000", send("00B0000009"));
        // EF_ICCID by its SFI 2 under the MF.
        send("00A40004023F00");
        // P1 82 has its top bit set, so its low five bits name SFI 2 and P2 is offset 0; ICCID
        // 89860012345678901234 returns with each pair swapped (89 as 98, 34 as 43) for the 0A = 10
        // bytes asked.
        assertEquals("98680021436587092143" + "9000", send("00B082000A"));
    }

    @Test
    public void readRecordOfEfDirListsBothAdfs() {
        // EF_DIR (2F00) by SFI 30, record mode absolute.
        assertEquals("611A4F10" + USIM_AID + "5006526564746561" + "9000", send("00B201F41C"));
        assertEquals("61134F09A00000015141434C005006526564746561" + "9000", send("00B202F415"));
        // Record 3 lies past the two ADF entries, so the card answers 6A83 with no data.
        assertEquals("6A83", send("00B203F400"));
    }

    @Test
    public void updateBinaryThenReadBinary() {
        send("00A4040410" + USIM_AID);
        send("00A4000C026F7E");
        // Lc 0B writes 11 bytes at offset 0 of the EF selected just above, and reading the same 11
        // bytes returns them unchanged.
        assertEquals("9000", send("00D600000B" + "1122334455667788990011"));
        assertEquals("1122334455667788990011" + "9000", send("00B000000B"));
    }

    @Test
    public void authenticate3gWithTestSet1() {
        // P2 81 selects the 3G context; Lc 22 = 34 is a length byte plus the 16-byte RAND, then
        // the same for AUTN. The DB-tagged answer gives RES (8), CK (16), IK (16) and Kc (8), each
        // after its length byte.
        assertEquals("DB08" + "A54211D5E3BA50BF" + "10" + "B40BA9A3C58B2A05BBF0D987B21BF8CB"
                        + "10" + "F769BCD751044604127672711C6D3441" + "08" + "EAE4BE823AF9A08B" + "9000",
                send("008800812210" + RAND + "10" + AUTN));
        // Last MAC byte changed.
        assertEquals("9862", send("008800812210" + RAND + "10" + AUTN.substring(0, 30) + "B4"));
    }

    @Test
    public void gsmAuthenticateGivesSresAndKc() {
        // P2 80 is the GSM context, with Lc 11 = 17 for a length byte and the RAND; the Kc equals
        // the one in the 3G answer for the same RAND.
        assertEquals("04" + "46F8416A" + "08" + "EAE4BE823AF9A08B" + "9000", send("008800801110" + RAND));
    }

    @Test
    public void manageChannelOpensAndCloses() {
        // Opening with P2 00 lets the card pick the channel; it returns 01, and the next command
        // addresses it with CLA 01.
        assertEquals("019000", send("0070000001"));
        assertEquals("9000", send("01A4000C023F00"));
        assertEquals("9000", send("0070800100"));
        assertEquals("6881", send("01A4000C023F00"));
    }

    @Test
    public void statusAnswersByP2() {
        send("00A4040410" + USIM_AID);
        assertEquals(USIM_FCP + "9000", send("80F2000000"));
        assertEquals("8410" + USIM_AID + "9000", send("80F2000100"));
        assertEquals("9000", send("80F2000C00"));
    }

    @Test
    public void getDataFf40ListsProfileRuleFirst() {
        String rules = send("80CAFF4000");
        assertTrue(rules, rules.startsWith("FF40"));
        // E1 length 2B = 43 covers C1 (2 + 20-byte hash) and CA (2 + 19 bytes of the profile's
        // last argument); E2 length 39 = 57 adds E3 (2 + 10).
        assertTrue(rules, rules.contains("E2" + "39" + "E1" + "2B" + "C114" + "0102030405060708090A0B0C0D0E0F1011121314"
                + "CA13" + "636F6D2E6D6F62696C652E69726F616D696E67" + "E30A" + "DB08FFFFFFFFFFFFFFFF"));
        assertTrue(rules, rules.endsWith("9000"));
    }

    @Test
    public void verifyPinReportsTriesOrBlocked() {
        // VERIFY for PIN 1 with no data only asks for the remaining tries; 63C3 reports three.
        assertEquals("63C3", send("00200001"));
        assertEquals("6983", send("0020000108" + "31323334FFFFFFFF"));
    }

    @Test
    public void errorPaths() {
        // A two-byte APDU has no complete header, so it fails on length before CLA or INS are
        // checked.
        assertEquals("6700", send("00A4"));
        assertEquals("6E00", send("50A40000023F00"));
        assertEquals("6D00", send("00120000"));
        assertEquals("6A82", send("00A4000C021234"));
        assertEquals("6A86", send("00A4020C023F00"));
        assertEquals("6881", send("02A4000C023F00"));
    }
}
