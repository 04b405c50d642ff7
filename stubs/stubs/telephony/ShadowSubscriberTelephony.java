/*
 * Keeps a per-subscription IMSI map that the test fills and the hidden getSubscriberId(int) reads.
 */
package stubs.telephony;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for what the device's telephony knows once it has read the card in a slot: the
 * subscriber id (IMSI) of each subscription, which the hidden TelephonyManager.getSubscriberId(int
 * subId) returns and Robolectric's ShadowTelephonyManager does not cover. The host sets it; all
 * else stays Robolectric's.
 */
@Implements(TelephonyManager.class)
public class ShadowSubscriberTelephony extends ShadowTelephonyManager {
    private final Map<Integer, String> subscriberIds = new HashMap<>();

    public void setSubscriberId(int subId, String subscriberId) {
        subscriberIds.put(subId, subscriberId);
    }

    @Implementation
    protected String getSubscriberId(int subId) {
        return subscriberIds.get(subId);
    }
}
