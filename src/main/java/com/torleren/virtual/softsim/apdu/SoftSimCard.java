/*
 * Handles command APDUs for an emulated SIM card. processApdu parses the raw bytes into an
 * ApduCommand, and dispatch rejects parse errors and unopened logical channels before routing by
 * instruction to one handler per command. The resulting ApduResponse is serialized back to bytes.
 * Handlers that select or address files use the FileNavigator that LogicalChannels returns for the
 * command's channel. AUTHENTICATE delegates to AuthAlgorithm, GET DATA builds its access rule from
 * the profile, and any exception thrown while handling a command is logged and answered with
 * ApduResponse.UNKNOWN.
 */
package com.torleren.virtual.softsim.apdu;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.base.Optional;
import com.torleren.virtual.softsim.auth.AuthAlgorithm;
import com.torleren.virtual.softsim.auth.GsmAuthResult;
import com.torleren.virtual.softsim.auth.UmtsAuthResult;
import com.torleren.virtual.softsim.codec.HexString;
import com.torleren.virtual.softsim.codec.TlvEntry;
import com.torleren.virtual.softsim.file.FileNavigator;
import com.torleren.virtual.softsim.file.LogicalChannels;
import com.torleren.virtual.softsim.file.SimFile;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

final class SoftSimCard implements CardApplet {
    private static final Logger log = Logger.getLogger(CardApplet.class.getSimpleName());
    private final CardProfile profile;
    /**
     * Shared channel table: MANAGE CHANNEL opens and closes entries, dispatch checks the command's
     * channel against it, and every file handler fetches its navigator from it.
     */
    private final LogicalChannels channels;
    /**
     * Built from the profile's key material; only AUTHENTICATE calls it.
     */
    private final AuthAlgorithm authenticator;

    SoftSimCard(CardProfile profile, LogicalChannels channels, AuthAlgorithm algorithm) {
        this.profile = profile;
        this.channels = channels;
        this.authenticator = algorithm;
    }

    @Override
    public CardProfile getProfile() {
        return this.profile;
    }

    /**
     * Parsing runs outside the try, so an exception from ApduCommand.parse reaches the caller;
     * only exceptions from dispatch and the handlers become ApduResponse.UNKNOWN. Command and
     * response are both logged at INFO.
     */
    @Override
    public byte[] processApdu(byte[] apdu) {
        ApduCommand cmd = ApduCommand.parse(HexString.ofBytes(apdu));
        log.info("Command APDU: " + cmd);
        ApduResponse rsp;
        try {
            rsp = this.dispatch(cmd);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Exception encountered during APDU processing", e);
            rsp = ApduResponse.UNKNOWN;
        }

        log.info("Response APDU: " + rsp);
        return rsp.toBytes().toByteArray();
    }

    /**
     * A parse error is answered with the status the parser recorded. A command on a channel that
     * is not open gets LOGICAL_CHANNEL_NOT_SUPPORTED before any handler runs.
     */
    private ApduResponse dispatch(ApduCommand cmd) {
        if (!cmd.hasError()) {
            Optional<FileNavigator> lch = this.channels.getChannel(cmd.getChannel());
            if (lch.isPresent()) {
                ApduResponse rsp;
                // A null instruction fails checkNotNull with NullPointerException, which
                // processApdu turns into ApduResponse.UNKNOWN. A parsed instruction with no case
                // here gets ApduResponse.NONE.
                switch (Preconditions.checkNotNull(cmd.getInstruction())) {
                    case SELECT:
                        rsp = this.select(cmd);
                        break;
                    case STATUS:
                        rsp = this.status(cmd);
                        break;
                    case VERIFY_PIN:
                        rsp = this.verifyPin(cmd);
                        break;
                    case UNBLOCK_PIN:
                        rsp = this.unblockPin(cmd);
                        break;
                    case MANAGE_CHANNEL:
                        rsp = this.manageChannel(cmd);
                        break;
                    case READ_BINARY:
                        rsp = this.readBinary(cmd);
                        break;
                    case UPDATE_BINARY:
                        rsp = this.updateBinary(cmd);
                        break;
                    case READ_RECORD:
                        rsp = this.readRecord(cmd);
                        break;
                    case UPDATE_RECORD:
                        rsp = this.updateRecord(cmd);
                        break;
                    case GET_DATA:
                        rsp = this.getData(cmd);
                        break;
                    case STORE_DATA:
                        rsp = this.storeData(cmd);
                        break;
                    case AUTHENTICATE:
                        rsp = this.authenticate(cmd);
                        break;
                    default:
                        rsp = ApduResponse.NONE;
                }

                return rsp;
            } else {
                return ApduResponse.fromStatus(StatusWord.LOGICAL_CHANNEL_NOT_SUPPORTED);
            }
        } else {
            return ApduResponse.fromStatus(cmd.getStatus());
        }
    }

    /**
     * P2 is checked before P1, so a bad reply-mode field is reported as WRONG_PARAMS even when the
     * selection itself would succeed.
     */
    private ApduResponse select(ApduCommand cmd) {
        boolean responseRequested;
        // Bits 2 to 4 of P2 choose the reply: 1 returns the selected file's FCP, 0 and 3 return
        // status only, and anything else is WRONG_PARAMS. For example, P2 0x04 gives 1 and an FCP,
        // while P2 0x0C gives 3 and no data.
        switch (cmd.getP2() >> 2 & 7) {
            case 0:
            case 3:
                responseRequested = false;
                break;
            case 1:
                responseRequested = true;
                break;
            default:
                return ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
        }

        Optional<SimFile> file;
        // P1 chooses how the target is named. Every branch asks the channel's navigator, and an
        // empty result from any of them ends in FILE_NOT_FOUND below.
        switch (cmd.getP1()) {
            case 0:
                // With P1 0, empty data selects the root, exactly two bytes are read as a file ID,
                // and any other length is WRONG_DATA.
                if (!cmd.getData().isEmpty()) {
                    if (cmd.getData().length() == 2) {
                        file = this.navigator(cmd).selectById(cmd.getData().toShort());
                    } else {
                        return ApduResponse.fromStatus(StatusWord.WRONG_DATA);
                    }
                } else {
                    file = this.navigator(cmd).selectRoot();
                }
                break;
            case 1:
                file = this.navigator(cmd).selectChildDf();
                break;
            case 2:
            case 5:
            case 6:
            case 7:
            default:
                return ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
            case 3:
                file = this.navigator(cmd).selectParent();
                break;
            case 4:
                // Bits 5 and 6 of P2 set the boolean passed to selectByAid: 0 passes false, 2
                // passes true, and 1 or 3 is WRONG_PARAMS. For example, P2 0x44 gives 2 here and 1
                // for the reply bits, so the FCP is returned.
                switch (cmd.getP2() >> 5 & 3) {
                    case 0:
                        file = this.navigator(cmd).selectByAid(cmd.getData(), false);
                        break;
                    case 2:
                        file = this.navigator(cmd).selectByAid(cmd.getData(), true);
                        break;
                    default:
                        return ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
                }
                break;
            case 8:
                // Paths are sequences of two-byte file IDs, so an odd data length cannot be split
                // and is WRONG_DATA; an empty path still reaches selectAbsolute.
                if (cmd.getData().length() % 2 == 0) {
                    file = this.navigator(cmd).selectAbsolute(cmd.getData().toShortArray());
                } else {
                    return ApduResponse.fromStatus(StatusWord.WRONG_DATA);
                }
                break;
            case 9:
                if (cmd.getData().length() % 2 == 0) {
                    file = this.navigator(cmd).selectRelative(cmd.getData().toShortArray());
                } else {
                    return ApduResponse.fromStatus(StatusWord.WRONG_DATA);
                }
        }

        // A found file yields its FCP only when the P2 reply bits asked for it.
        if (file.isPresent()) {
            return responseRequested ? ApduResponse.fromData(file.get().buildFcp()) : ApduResponse.NONE;
        } else {
            return ApduResponse.fromStatus(StatusWord.FILE_NOT_FOUND);
        }
    }

    /**
     * P1 must be 0, 1 or 2 and P2 must be 0, 1 or 12; any other pair falls out of the switch into
     * WRONG_PARAMS. The P1 value does not change the reply.
     */
    private ApduResponse status(ApduCommand cmd) {
        if (cmd.getP1() == 0 || cmd.getP1() == 1 || cmd.getP1() == 2) {
            switch (cmd.getP2()) {
                case 0:  // FCP of the currently selected file
                    return ApduResponse.fromData(navigator(cmd).getCurrent().get().buildFcp());
                case 1:  // DF name (AID) of the current ADF
                    Optional<SimFile> currentAdf = navigator(cmd).getCurrentAdf();
                    if (currentAdf.isPresent()) {
                        return ApduResponse.fromData(currentAdf.get().buildDfNameTlv());
                    } else {
                        return ApduResponse.fromStatus(StatusWord.FILE_NOT_FOUND);
                    }
                case 12:  // no data should be returned
                    return ApduResponse.NONE;
            }
        }
        return ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
    }

    /**
     * Only P1 0 with P2 1 is accepted, and the reply then depends on P3 alone: 0 gives procedure
     * value 3, 8 gives PIN_BLOCKED, and any other P3 gives WRONG_PARAMS. The data bytes are never
     * read.
     */
    private ApduResponse verifyPin(ApduCommand cmd) {
        if (cmd.getP1() == 0 && cmd.getP2() == 1) {
            switch (cmd.getP3()) {
                case 0:
                    return ApduResponse.fromProcedure(3);
                case 8:
                    return ApduResponse.fromStatus(StatusWord.PIN_BLOCKED);
            }
        }
        return ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
    }

    /**
     * Same shape as verifyPin with different P3 values: 0 gives procedure value 10, 16 gives
     * PIN_BLOCKED, and everything else gives WRONG_PARAMS. No PIN data is compared.
     */
    private ApduResponse unblockPin(ApduCommand cmd) {
        if (cmd.getP1() == 0 && cmd.getP2() == 1) {
            switch (cmd.getP3()) {
                case 0:
                    return ApduResponse.fromProcedure(10);
                case 16:
                    return ApduResponse.fromStatus(StatusWord.PIN_BLOCKED);
            }
        }
        return ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
    }

    /**
     * P1 is masked with 255, so a P1 of 0x80 lands on case 128 whatever its sign.
     */
    private ApduResponse manageChannel(ApduCommand cmd) {
        switch (cmd.getP1() & 255) {
            case 0:
                // Open: P2 must be 0, and the command's own channel is passed to openChannel. A
                // non-negative result is returned as a one-byte data field, so 2 becomes 02, while
                // a negative result is answered with LOGICAL_CHANNEL_NOT_SUPPORTED.
                if (cmd.getP2() == 0) {
                    int newChannel = this.channels.openChannel(cmd.getChannel());
                    return newChannel >= 0 ?
                            ApduResponse.fromData(HexString.ofByte((byte) newChannel)) :
                            ApduResponse.fromStatus(StatusWord.LOGICAL_CHANNEL_NOT_SUPPORTED);
                }
                break;
            case 128:
                // Close: P2 names the channel, so P1 0x80 with P2 0x02 closes channel 2, and a
                // failed close is rejected. An open with non-zero P2 and a close with P2 0 both
                // break to the final WRONG_PARAMS.
                if (cmd.getP2() != 0) {
                    return !this.channels.closeChannel(cmd.getP2()) ?
                            ApduResponse.fromStatus(StatusWord.LOGICAL_CHANNEL_NOT_SUPPORTED) :
                            ApduResponse.NONE;
                }
                break;
            default:
                return ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
        }
        return ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
    }

    /**
     * Two addressing forms. With P1 bit 7 set, the low five bits of P1 are a short file ID and P2
     * alone is the offset (0..255); otherwise P1 and P2 form a 15-bit offset into the current EF.
     * For example, P1 0x85 with P2 0x04 reads short ID 5 from offset 4, and P1 0x01 with P2 0x10
     * reads the current EF from offset 272.
     */
    private ApduResponse readBinary(ApduCommand cmd) {
        int offset;
        Optional<SimFile> file;
        if ((cmd.getP1() & 128) != 0) {
            offset = cmd.getP2() & 255;
            file = this.navigator(cmd).selectByShortId((byte) (cmd.getP1() & 31));
        } else {
            // The & 255 keeps P2 to its low eight bits so it cannot overwrite the P1 byte shifted
            // above it.
            offset = cmd.getP1() << 8 | cmd.getP2() & 255;
            file = this.navigator(cmd).getCurrentEf();
        }

        // Le is masked to 0..255 and passed as the byte count.
        int count = cmd.getLe() & 255;
        if (file.isPresent()) {
            Optional<HexString> data = file.get().readBinary(offset, count);
            if (data.isPresent()) {
                return ApduResponse.fromData(data.get());
            } else {
                // A read that SimFile refuses is reported as RECORD_NOT_FOUND rather than as a
                // parameter error.
                return ApduResponse.fromStatus(StatusWord.RECORD_NOT_FOUND);
            }
        } else {
            return ApduResponse.fromStatus(StatusWord.NO_FILE_SELECTED);
        }
    }

    /**
     * Addresses the file exactly as readBinary does and passes the data field to
     * SimFile.updateBinary at that offset; a write that SimFile refuses is WRONG_PARAMS.
     */
    private ApduResponse updateBinary(ApduCommand cmd) {
        int offset;
        Optional<SimFile> file;
        if ((cmd.getP1() & 128) != 0) {
            offset = cmd.getP2() & 255;
            file = this.navigator(cmd).selectByShortId((byte) (cmd.getP1() & 31));
        } else {
            offset = cmd.getP1() << 8 | cmd.getP2() & 255;
            file = this.navigator(cmd).getCurrentEf();
        }

        if (file.isPresent()) {
            boolean success = file.get().updateBinary(offset, cmd.getData());
            return success ? ApduResponse.NONE : ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
        } else {
            return ApduResponse.fromStatus(StatusWord.NO_FILE_SELECTED);
        }
    }

    /**
     * P1 is the record number, and P2 packs a short file ID in bits 3 to 7 with the read mode in
     * bits 0 to 2; short ID 0 means the current EF. For example, P2 0x0C gives short ID 1 and mode
     * 4, which reads record P1 of that file.
     */
    private ApduResponse readRecord(ApduCommand cmd) {
        int recNo = cmd.getP1() & 255;
        byte sfi = (byte) (cmd.getP2() >> 3 & 31);
        Optional<SimFile> file;
        if (sfi != 0) {
            file = this.navigator(cmd).selectByShortId(sfi);
        } else {
            file = this.navigator(cmd).getCurrentEf();
        }

        if (file.isPresent()) {
            Optional<HexString> data;
            // Modes 2 and 3 step to the next or previous record and ignore P1; only mode 4 uses
            // the record number. The mode is checked only after a file is found, so with no file a
            // bad mode still answers NO_FILE_SELECTED.
            switch (cmd.getP2() & 7) {
                case 2:
                    data = file.get().readNextRecord();
                    break;
                case 3:
                    data = file.get().readPreviousRecord();
                    break;
                case 4:
                    data = file.get().readRecord(recNo);
                    break;
                default:
                    return ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
            }

            if (data.isPresent()) {
                return ApduResponse.fromData(data.get());
            } else {
                return ApduResponse.fromStatus(StatusWord.RECORD_NOT_FOUND);
            }
        } else {
            return ApduResponse.fromStatus(StatusWord.NO_FILE_SELECTED);
        }
    }

    /**
     * Same P1 and P2 layout as readRecord. Modes 2, 3 and 4 call appendRecord, insertRecord and
     * updateRecord, only mode 4 passes P1, and any refused write is WRONG_PARAMS.
     */
    private ApduResponse updateRecord(ApduCommand cmd) {
        int recNo = cmd.getP1() & 255;
        byte sfi = (byte) (cmd.getP2() >> 3 & 31);
        Optional<SimFile> file;
        if (sfi != 0) {
            file = this.navigator(cmd).selectByShortId(sfi);
        } else {
            file = this.navigator(cmd).getCurrentEf();
        }

        if (file.isPresent()) {
            boolean success;
            switch (cmd.getP2() & 7) {
                case 2:
                    success = file.get().appendRecord(cmd.getData());
                    break;
                case 3:
                    success = file.get().insertRecord(cmd.getData());
                    break;
                case 4:
                    success = file.get().updateRecord(recNo, cmd.getData());
                    break;
                default:
                    return ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
            }

            return success ? ApduResponse.NONE : ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
        } else {
            return ApduResponse.fromStatus(StatusWord.NO_FILE_SELECTED);
        }
    }

    /**
     * Only P1 0xFF with P2 0x40 is served; P1 is compared as -1, the signed form of 0xFF, and
     * every other pair is WRONG_PARAMS.
     */
    private ApduResponse getData(ApduCommand cmd) {
        if (cmd.getP1() == -1) {
            switch (cmd.getP2()) {
                case 64:  // tag FF 40: one access rule for the profile's signature and package, one fixed rule
                    byte[] bytes;
                    try {
                        // Every Java platform must support US-ASCII, so the catch is not expected
                        // to run; Throwables.propagate would rethrow it unchecked.
                        bytes = profile.getPackageName().getBytes("US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        throw Throwables.propagate(e);
                    }

                    HexString pkgHex = HexString.ofBytes(bytes);
                    HexString signHex = HexString.parse(profile.getSignature());

                    // Each rule nests as E2 { E1 { C1 signature, CA package name }, E3 { DB of
                    // eight FF bytes } }.
                    TlvEntry sig = TlvEntry.create((byte) 0xC1, signHex);
                    TlvEntry pkg = TlvEntry.create((byte) 0xCA, pkgHex);
                    TlvEntry sig_pkg = TlvEntry.constructed((byte) 0xE1, sig, pkg);

                    TlvEntry versions = TlvEntry.create((byte) 0xDB, HexString.parse("FF FF FF FF FF FF FF FF"));
                    TlvEntry versions_sup = TlvEntry.constructed((byte) 0xE3, versions);

                    TlvEntry profileRule = TlvEntry.constructed((byte) 0xE2, sig_pkg, versions_sup);

                    // Built the same way as profileRule, but with fixed bytes in place of the
                    // profile's signature and package name.
                    TlvEntry fixedRule = TlvEntry.constructed((byte) 0xE2,
                            TlvEntry.constructed((byte) 0xE1,
                                    TlvEntry.create((byte) 0xC1,
                                            HexString.parse("F4 2B 82 F5 C1 FF 07 E8 C7 76 06 75 33 EB 2E 70 F0 DE 65 E0")),
                                    TlvEntry.create((byte) 0xCA,
                                            HexString.parse("63 6F 6D 2E 72 65 64 74 65 61 6D 6F 62 69 6C 65 2E 76 69 72 74 75 61 6C 2E 73 6F 66 74 73 69 6D"))),
                            TlvEntry.constructed((byte) 0xE3,
                                    TlvEntry.create((byte) 0xDB, HexString.parse("FF FF FF FF FF FF FF FF"))));

                    // The outer FF 40 tag is two bytes, so constructedWithTag takes it as hex
                    // rather than as a single tag byte.
                    TlvEntry entry = TlvEntry.constructedWithTag(HexString.parse("FF 40"), profileRule, fixedRule);

                    return ApduResponse.fromData(entry.toBytes());
            }
        }

        return ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
    }


    /**
     * Every STORE DATA command gets INVALID_INS; P1, P2 and the data are ignored.
     */
    private ApduResponse storeData(ApduCommand cmd) {
        return ApduResponse.fromStatus(StatusWord.INVALID_INS);
    }

    /**
     * P1 must be 0, and P2 picks the context: 0x80 calls authenticateGsm, 0x81 calls authenticate
     * for a UmtsAuthResult, and anything else gets AUTH_CONTEXT_NOT_SUPPORTED.
     */
    private ApduResponse authenticate(ApduCommand cmd) {
        if (cmd.getP1() == 0) {
            switch (cmd.getP2() & 255) {
                case 128:
                    // GSM data is a length byte of 16 followed by the 16-byte RAND, 17 bytes in
                    // all. The reply is SRES and Kc, each preceded by its length byte.
                    if (cmd.getData().length() == 17 && cmd.getData().byteAt(0) == 16) {
                        HexString randHex = cmd.getData().slice(1, 17);
                        GsmAuthResult result = this.authenticator.authenticateGsm(randHex.toByteArray());
                        return ApduResponse.fromData(HexString.builder()
                                .addByte((byte) result.getSres().length).addBytes(result.getSres())
                                .addByte((byte) result.getKc().length).addBytes(result.getKc()).build());
                    } else {
                        return ApduResponse.fromStatus(StatusWord.WRONG_DATA);
                    }
                case 129:
                    // UMTS data is 34 bytes: length 16, RAND, length 16, AUTN, taken as bytes 1 to
                    // 16 and 18 to 33. A verified result is answered with DB followed by RES, CK,
                    // IK and Kc, each length-prefixed; a failed check gives AUTH_INCORRECT_MAC.
                    if (cmd.getData().length() == 34 && cmd.getData().byteAt(0) == 16 && cmd.getData().byteAt(17) == 16) {
                        HexString randHex = cmd.getData().slice(1, 17);
                        HexString autnHex = cmd.getData().slice(18, 34);
                        UmtsAuthResult result = this.authenticator.authenticate(randHex.toByteArray(), autnHex.toByteArray());
                        if (result.isAuthenticated()) {
                            return ApduResponse.fromData(HexString.builder()
                                    .addByte((byte) 0xDB)
                                    .addByte((byte) result.getRes().length).addBytes(result.getRes())
                                    .addByte((byte) result.getCk().length).addBytes(result.getCk())
                                    .addByte((byte) result.getIk().length).addBytes(result.getIk())
                                    .addByte((byte) result.getKc().length).addBytes(result.getKc()).build());
                        } else {
                            return ApduResponse.fromStatus(StatusWord.AUTH_INCORRECT_MAC);
                        }
                    } else {
                        return ApduResponse.fromStatus(StatusWord.WRONG_DATA);
                    }
                default:
                    return ApduResponse.fromStatus(StatusWord.AUTH_CONTEXT_NOT_SUPPORTED);
            }
        } else {
            return ApduResponse.fromStatus(StatusWord.WRONG_PARAMS);
        }
    }

    /**
     * Handlers run only after dispatch found this channel open, so get() is read here without a
     * further check.
     */
    private FileNavigator navigator(ApduCommand cmd) {
        return this.channels.getChannel(cmd.getChannel()).get();
    }
}
