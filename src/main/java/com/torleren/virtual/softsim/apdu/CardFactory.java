/*
 * Builds a SoftSimCard from a CardProfile. The profile fields become a file system wrapped in
 * logical channels, and the key material becomes an AuthAlgorithm. Any failure along the way is
 * logged and turned into a null result.
 */
package com.torleren.virtual.softsim.apdu;

import com.torleren.virtual.softsim.auth.AuthAlgorithm;
import com.torleren.virtual.softsim.codec.HexString;
import com.torleren.virtual.softsim.file.FileSystemBuilder;
import com.torleren.virtual.softsim.file.LogicalChannels;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

public class CardFactory {
    private static final Logger log = Logger.getLogger(CardFactory.class.getSimpleName());

    /**
     * Catches every Exception from buildCard, so callers must test for null rather than catch
     * anything; the cause appears only in the SEVERE log entry.
     */
    @Nullable
    public static CardApplet manufacture(CardProfile profile, byte[] rotations) {
        try {
            return buildCard(profile, rotations);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Exception encountered during card manufacturing", e);
            return null;
        }
    }

    /**
     * Ki and OPc are read as hex text. An exception from parsing them, from FileSystemBuilder or
     * from AuthAlgorithm.create surfaces in manufacture's catch.
     */
    private static CardApplet buildCard(CardProfile profile, byte[] rotations) {
        LogicalChannels softSimLogicalChannels = LogicalChannels.create(FileSystemBuilder.buildFileSystem(
                profile.getImsi(), profile.getIccid(), profile.getAcc(), profile.getSpn(), profile.getApn(),
                profile.getRat(), profile.getHplmn(), profile.getEhplmns(), profile.getRplmn(), profile.getOplmns(),
                profile.getFplmns(), profile.getSimType()));
        // The profile's int setting picks the secure environment; the caller's byte array is the
        // rotation table, null for the default one.
        AuthAlgorithm authAlgorithm = AuthAlgorithm.create(
                HexString.parse(profile.getKi()).toByteArray(),
                HexString.parse(profile.getOpc()).toByteArray(),
                profile.getSecureEnvironment(),
                rotations);
        return new SoftSimCard(profile, softSimLogicalChannels, authAlgorithm);
    }
}
