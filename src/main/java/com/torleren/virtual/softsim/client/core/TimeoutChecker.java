package com.torleren.virtual.softsim.client.core;

import java.util.TimerTask;

/**
 * Timeouts that SimWatcher schedules on its timer, one pending task per slot.
 */
class TimeoutChecker {

    abstract static class MyTask extends TimerTask {
    }
}
