/*
 * Keeps up to four channel numbers, 0 to 3, each with its own FileNavigator, so a selection on one
 * channel doesn't move another. Channel 0 holds the navigator given to create and can't be closed.
 * Other channels are opened as copies of an open channel's navigator and closed by number.
 */
package com.torleren.virtual.softsim.file;

import com.google.common.base.Preconditions;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.Range;
import com.google.common.collect.DiscreteDomain;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LogicalChannels {
    /**
     * Every method rejects numbers outside 0..3 with IllegalArgumentException.
     */
    private static final Set<Integer> validChannels =
            ContiguousSet.create(Range.closed(0, 3), DiscreteDomain.integers());

    private final Map<Integer, FileNavigator> channels;

    private LogicalChannels(Map<Integer, FileNavigator> channels) {
        this.channels = channels;
    }

    public static LogicalChannels create(FileNavigator navigator) {
        Map<Integer, FileNavigator> channels = new HashMap<>();
        channels.put(0, navigator);
        return new LogicalChannels(channels);
    }

    public Optional<FileNavigator> getChannel(int index) {
        Preconditions.checkArgument(validChannels.contains(index));
        // An in-range channel that isn't open gives absent.
        return Optional.fromNullable(channels.get(index));
    }

    public int openChannel(int copyFrom) {
        Preconditions.checkArgument(validChannels.contains(copyFrom));
        // Sets.difference iterates in validChannels' ascending order, so the lowest free number is
        // taken.
        Set<Integer> available = Sets.difference(validChannels, channels.keySet());
        if (!available.isEmpty()) {
            int index = available.iterator().next();
            // copyFrom must be an open channel, since its navigator is handed to copy.
            FileNavigator current = channels.get(copyFrom);
            // Copying channel 0 starts the new channel at the root; copying any other keeps that
            // channel's current DF and ADF.
            boolean reset = copyFrom == 0;
            channels.put(index, FileNavigator.copy(current, reset));
            return index;
        }
        // -1 means all four channels are in use.
        return -1;
    }

    public boolean closeChannel(int index) {
        Preconditions.checkArgument(index != 0 && validChannels.contains(index));
        // False when the channel wasn't open.
        return channels.remove(index) != null;
    }

}
