/*
 * Keeps two ordered lists, one of slot containers and one of listeners, and refuses duplicates in
 * both. Each side of a pairing reaches the other when the later one is added: add calls every
 * current listener with the new slot, and addListener replays every current slot to the new
 * listener. Removing a slot or a listener sends no notice and only stops later deliveries, while
 * clear empties both lists.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The containers the core renders for a provider's attribution mark. A listener is offered every
 * slot present when it is added and every slot added later.
 */
public final class ProviderAttributionSlots {

    public interface Listener {
        void onSlotAvailable(ViewGroup slot);
    }

    private final List<ViewGroup> slots = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();

    public void add(ViewGroup slot) {
        // Null and already-present slots are dropped, so a slot that stays in the list never
        // reaches a listener twice.
        if (slot == null || contains(slot)) {
            return;
        }
        slots.add(slot);
        // The loop iterates a copy, so a listener may add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onSlotAvailable(slot);
        }
    }

    public void remove(ViewGroup slot) {
        slots.remove(slot);
    }

    public boolean contains(ViewGroup slot) {
        return slots.contains(slot);
    }

    public List<ViewGroup> snapshot() {
        // This returns a copy, so addListener can call listeners that change the slot list while
        // it loops.
        return slots.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(slots));
    }

    public void addListener(Listener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        for (ViewGroup slot : snapshot()) {
            listener.onSlotAvailable(slot);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    void clear() {
        slots.clear();
        listeners.clear();
    }
}
