/*
 * Holds one labelled time span, a label with start and end values, tied to an owning
 * RunningServiceChecker. The owner is fixed at construction, while the other fields stay null and
 * 0 until their setters are called.
 */
package com.torleren.virtual.softsim.client.util;

class UsageRecord {
    private String label;

    private long startTime;

    private long endTime;

    final RunningServiceChecker owner;

    UsageRecord(RunningServiceChecker owner) {
        this.owner = owner;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
