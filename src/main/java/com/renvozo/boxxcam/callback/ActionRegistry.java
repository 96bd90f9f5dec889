/*
 * Process-wide registry that maps string keys to sets of Action callbacks under one lock. register
 * adds an action to a key's set, creating the set on first use. invoke calls only the first action
 * the set's iterator yields and returns its result, or null if there is none. unregister removes
 * an action from every key. HashSet order is unspecified, so with several actions under one key,
 * which one runs is not fixed.
 */
package com.renvozo.boxxcam.callback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ActionRegistry<Param, Result> {
    private final Object lock = new Object();
    private static ActionRegistry INSTANCE = new ActionRegistry();
    private HashMap<String, Set<Action>> callbacks = new HashMap();

    public static ActionRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * The action runs while the lock is held, so register, unregister and invoke from other
     * threads wait until it returns.
     */
    public Result invoke(String key, Param... input) {
        synchronized (this.lock) {
            if (this.callbacks.containsKey(key)) {
                Iterator iterator = ((Set) this.callbacks.get(key)).iterator();
                if (iterator.hasNext()) {
                    Action action = (Action) iterator.next();
                    return (Result) action.call(input);
                }
            }
            return null;
        }
    }

    /**
     * Emptied sets stay in the map, so invoke finds the key but returns null.
     */
    public void unregister(Action action) {
        synchronized (this.lock) {
            Iterator keyIterator = this.callbacks.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                ((Set) this.callbacks.get(key)).remove(action);
            }
        }
    }

    public void register(String command, Action action) {
        synchronized (this.lock) {
            Set set;
            if (!this.callbacks.containsKey(command)) {
                set = new HashSet();
                this.callbacks.put(command, set);
            } else {
                set = (Set) this.callbacks.get(command);
            }

            // Registering the same action twice under one command leaves a single entry.
            set.add(action);
        }
    }
}
