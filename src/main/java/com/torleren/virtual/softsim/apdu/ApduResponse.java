/*
 * Builds a card response as optional data followed by the two status bytes, serialized in that
 * order by toBytes. Data responses carry the NONE status bytes, and status responses carry empty
 * data.
 */
package com.torleren.virtual.softsim.apdu;

import com.torleren.virtual.softsim.codec.HexString;

public class ApduResponse {

    public static final ApduResponse NONE = ApduResponse.fromStatus(
            StatusWord.NONE);

    public static final ApduResponse UNKNOWN = ApduResponse.fromStatus(
            StatusWord.UNKNOWN);

    private final byte sw1;
    private final byte sw2;
    private final HexString data;

    private ApduResponse(byte sw1, byte sw2) {
        this.sw1 = sw1;
        this.sw2 = sw2;
        this.data = HexString.EMPTY;
    }

    private ApduResponse(HexString data, byte sw1, byte sw2) {
        this.data = data;
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public static ApduResponse fromData(HexString data) {
        return new ApduResponse(data, StatusWord.NONE.getSw1(), StatusWord.NONE.getSw2());
    }

    public static ApduResponse fromStatus(StatusWord status) {
        return new ApduResponse(status.getSw1(), status.getSw2());
    }

    public static ApduResponse fromProcedure(int procedure) {
        // SW1 is 0x63 and SW2 is 0xC0 plus the value, so 3 gives 63 C3. Values of 0x40 and above
        // wrap in the byte cast, for example 0x40 gives 00.
        return new ApduResponse((byte) 0x63, (byte) (procedure + 0xC0));
    }

    public HexString toBytes() {
        return HexString.builder()
                .addHexString(data)
                .addByte(sw1)
                .addByte(sw2)
                .build();
    }

    @Override
    public String toString() {
        return toBytes().toString();
    }
}
