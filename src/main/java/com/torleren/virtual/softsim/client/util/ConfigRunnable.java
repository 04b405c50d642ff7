package com.torleren.virtual.softsim.client.util;

/**
 * Carries three strings to DatabaseCopier.execute, in constructor order, when run on another
 * thread.
 */
class ConfigRunnable implements Runnable {
    final String firstArg;
    final String secondArg;
    final String thirdArg;

    final DatabaseCopier owner;

    ConfigRunnable(DatabaseCopier owner, String str_1, String str_2, String imsi) {
        this.owner = owner;
        this.firstArg=str_1;
        this.secondArg=str_2;
        this.thirdArg=imsi;
    }

    @Override
    public void run() {
        owner.execute(firstArg, secondArg, thirdArg);
    }
}
