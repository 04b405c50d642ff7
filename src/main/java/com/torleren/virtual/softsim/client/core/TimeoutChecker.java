/*
 * Only a container for MyTask, an abstract TimerTask with no members of its own.
 */
package com.torleren.virtual.softsim.client.core;

import java.util.TimerTask;

/**
 * Holds MyTask, the timer task type of SimWatcher's pending-task map.
 */
class TimeoutChecker {

    abstract static class MyTask extends TimerTask {
    }
}
