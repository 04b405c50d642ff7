package com.torleren.virtual.softsim.file;

import com.google.a.a.ar;
import com.google.a.a.u;
import com.google.a.b.an;
import com.google.a.b.ap;
import com.google.a.b.bq;
import com.google.a.b.cb;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Channel 0 is created with the initial navigator and can never be closed.
 */
public class LogicalChannels {
    private static final Set<Integer> validChannels =
            ap.a(bq.b(0, 3), cb.a());

    private final Map<Integer, FileNavigator> channels;

    private LogicalChannels(Map<Integer, FileNavigator> channels) {
        this.channels = channels;
    }

    public static LogicalChannels create(FileNavigator navigator) {
        Map<Integer, FileNavigator> channels = new HashMap<>();
        channels.put(0, navigator);
        return new LogicalChannels(channels);
    }

    public u<FileNavigator> getChannel(int index) {
        ar.a(validChannels.contains(index));
        return u.c(channels.get(index));
    }

    /**
     * Returns -1 when every valid channel is already open. A channel opened from 0 starts at the
     * root. One opened from another channel keeps that channel's DF and ADF but has no EF.
     */
    public int openChannel(int copyFrom) {
        ar.a(validChannels.contains(copyFrom));
        Set<Integer> available = an.a(validChannels, channels.keySet());
        if (!available.isEmpty()) {
            int index = available.iterator().next();
            FileNavigator current = channels.get(copyFrom);
            boolean reset = copyFrom == 0;
            channels.put(index, FileNavigator.copy(current, reset));
            return index;
        }
        return -1;
    }

    public boolean closeChannel(int index) {
        ar.a(index != 0 && validChannels.contains(index));
        return channels.remove(index) != null;
    }

}
