/*
 * Wraps one brand-override attempt for a subscription as a Runnable, so a retry loop can run it
 * repeatedly. A false result from SimBrandOverride becomes an unchecked exception.
 */
package com.torleren.virtual.softsim.client.core;

class BrandOverrideTask implements Runnable {

    final SimStateReceiver receiver;
    final int subId;
    final String brand;

    BrandOverrideTask(SimStateReceiver receiver, int subId, String brand) {
        this.receiver = receiver;
        this.subId = subId;
        this.brand = brand;
    }

    @Override
    public void run() {
        // Throwing on false is what makes RetryHandler schedule another attempt.
        if (!receiver.brandOverride.setBrandOverride(subId, brand)) {
            throw new RuntimeException();
        }
    }
}
