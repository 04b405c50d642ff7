/*
 * Keeps the in-memory map from slot number to inserted CardApplet and mirrors each insertion or
 * removal into SoftSimPrefs as that slot's IMSI. Every public method is synchronized on the
 * registry, so callers on different threads are serialized. insertCard2 calls getCard2 while
 * holding the same lock, which works because Java monitors are reentrant.
 */
package com.torleren.virtual.softsim.client.core;

import android.util.Log;

import com.google.common.base.Optional;
import com.torleren.virtual.softsim.apdu.CardApplet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CardRegistry {

    private static final String TAG = CardRegistry.class.getSimpleName();

    /**
     * Keyed by slot number, so a slot holds at most one card and a second insert replaces the
     * first.
     */
    private final Map<Integer, CardApplet> cards = new HashMap<>();
    private final SoftSimPrefs store;

    public CardRegistry(SoftSimPrefs store) {
        this.store = store;
    }

    public synchronized boolean hasCard2(int slot) {
        Log.i(TAG, String.format("hasCard(slot: %d)", slot));
        return cards.containsKey(slot);
    }

    public synchronized Optional<CardApplet> getCard2(int slot) {
        Log.i(TAG, String.format("getCard(slot: %d)", slot));
        return Optional.fromNullable(cards.get(slot));
    }

    /**
     * Insert a card into the slot
     *
     * @param slot Target slot
     * @param card The card object
     * @return The old card's IMSI if present
     */
    public synchronized Optional<String> insertCard2(int slot, CardApplet card) {
        Log.i(TAG, String.format("insertCard(slot: %d)", slot));
        Optional<CardApplet> oldCard = getCard2(slot);
        cards.put(slot, card);
        store.saveImsi(slot, card.getProfile().getImsi());
        // Example: inserting into slot 0 while it holds a card returns that card's IMSI; an empty
        // slot yields absent.
        return oldCard.isPresent() ? Optional.of(oldCard.get().getProfile().getImsi()) : Optional.<String>absent();
    }

    public synchronized void removeCard2(int slot) {
        Log.i(TAG, String.format("removeCard(slot: %d)", slot));
        cards.remove(slot);
        store.removeImsi(slot);
    }

    public synchronized Set<Integer> getSlots() {
        Log.i(TAG, "getCards()");
        // Returns the HashMap's live key view rather than a copy, so the set reflects later
        // inserts and removes.
        return cards.keySet();
    }

    public synchronized Set<Integer> findSlotsByImsi(String imsi) {
        Log.i(TAG, "findCards()");

        Set<Integer> slots = new HashSet<>();
        // Linear scan over every slot. The same IMSI in two slots yields both slot numbers, and no
        // match yields an empty set.
        for (Map.Entry<Integer, CardApplet> entry : cards.entrySet()) {
            CardApplet card = entry.getValue();
            if (card.getProfile().getImsi().equals(imsi)) {
                slots.add(entry.getKey());
            }
        }
        return slots;
    }
}
