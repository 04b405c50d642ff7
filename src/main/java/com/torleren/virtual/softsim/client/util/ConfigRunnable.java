/*
 * Holds three strings so that running it calls execute on the owning DatabaseCopier with them,
 * which lets that call be handed to another thread or executor.
 */
package com.torleren.virtual.softsim.client.util;

class ConfigRunnable implements Runnable {
    final String assetName;
    final String dbName;
    final String dbDirectory;

    final DatabaseCopier owner;

    ConfigRunnable(DatabaseCopier owner, String assetName, String dbName, String dbDirectory) {
        this.owner = owner;
        this.assetName=assetName;
        this.dbName=dbName;
        this.dbDirectory=dbDirectory;
    }

    @Override
    public void run() {
        owner.execute(assetName, dbName, dbDirectory);
    }
}
