package com.torleren.virtual.softsim.client.core;

class BrandOverrideTask implements Runnable {

    final SimStateReceiver receiver;
    final int slotId;
    final String brand;

    BrandOverrideTask(SimStateReceiver receiver, int slotId, String brand) {
        this.receiver = receiver;
        this.slotId = slotId;
        this.brand = brand;
    }

    @Override
    public void run() {
        // Throwing on false is what makes RetryHandler schedule another attempt. The slotId field
        // is passed as the subscription id.
        if (!receiver.brandOverride.setBrandOverride(slotId, brand)) {
            throw new RuntimeException();
        }
    }
}
