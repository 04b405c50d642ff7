/*
 * Answers usage questions by comparing the banned level held in PilotSettings with fixed
 * thresholds, and forwards environment checks to PilotSettings.
 */
package com.torleren.virtual.softsim.client.policy;

import com.torleren.virtual.softsim.client.PilotSettings;

public class UsageLimiter {
    private PilotSettings store;

    public UsageLimiter(PilotSettings ps) {
        if (ps == null) {
            throw new NullPointerException("dataStore is null");
        }
        this.store = ps;
    }

    /**
     * A level below 1 counts as unused; isUsedOnceOrLess also accepts level 1.
     */
    public boolean isUnused() {
        return store.getBannedLevel() < 1;
    }

    public boolean isUsedOnceOrLess() {
        return store.getBannedLevel() < 2;
    }

    /**
     * The result comes entirely from PilotSettings.setBannedLevelValue.
     */
    public boolean isAllowed(int simEnv) {
        return store.setBannedLevelValue(simEnv);
    }
}
