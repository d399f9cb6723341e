/*
 * Maps each observer to the set of event ids it wants. add merges new ids into an observer already
 * present, and remove drops the observer for all its events at once. notify calls each matching
 * observer with this object as the sender.
 */
package com.tencent.maxvideo.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends events to the observers registered for them, with this object as the sender.
 */
public class Observable {
    private final Map<Observer, Set<Integer>> mObservers = new HashMap<Observer, Set<Integer>>();

    /**
     * Adding the same observer again widens its set. Single ids are never removed; only remove
     * takes the observer out.
     */
    public void add(Observer observer, int... events) {
        synchronized (mObservers) {
            Set<Integer> set = mObservers.get(observer);
            if (set == null) {
                set = new java.util.HashSet<Integer>();
                mObservers.put(observer, set);
            }
            for (int event : events) {
                set.add(event);
            }
        }
    }

    public void remove(Observer observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void notify(int event, Object... data) {
        // Matching observers are collected under the lock and called after it, so an observer may
        // add or remove observers during notify. Call order follows the HashMap, not registration
        // order.
        List<Observer> targets = new ArrayList<Observer>();
        synchronized (mObservers) {
            for (Map.Entry<Observer, Set<Integer>> entry : mObservers.entrySet()) {
                if (entry.getValue().contains(event)) {
                    targets.add(entry.getKey());
                }
            }
        }
        for (Observer observer : targets) {
            observer.notify(this, event, data);
        }
    }
}
