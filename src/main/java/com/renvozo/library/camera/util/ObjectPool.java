/*
 * Fixed-capacity pool of reusable objects kept as a stack in an array and guarded by one lock
 * object. acquire pops the most recently released item, or returns null when the pool is empty.
 * release pushes an item unless it is already pooled, compared by identity, or the pool is full.
 */
package com.renvozo.library.camera.util;

import android.support.v4.util.Pools;

public class ObjectPool<T> implements Pools.Pool<T> {
    private final Object[] items;
    private final Object lock = new Object();
    /**
     * Count of pooled items; slots from size onward are null.
     */
    private int size;

    public ObjectPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.items = new Object[maxPoolSize];
    }

    /**
     * Scans only the pooled part by identity; callers hold the lock.
     */
    private boolean containsItem(T instance) {
        for (int i = 0; i < this.size; i++) {
            if (this.items[i] == instance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exposed so callers can make several pool operations atomic by synchronizing on the same
     * lock.
     */
    public Object getLock() {
        return this.lock;
    }

    @Override
    public T acquire() {
        Object obj;
        synchronized (this.lock) {
            if (this.size > 0) {
                int lastPooledIndex = this.size - 1;
                obj = this.items[lastPooledIndex];
                // Clearing the slot drops the pool's reference to the object being handed out.
                this.items[lastPooledIndex] = null;
                this.size--;
            } else {
                obj = null;
            }
        }
        return (T) obj;
    }

    @Override
    public boolean release(T instance) {
        synchronized (this.lock) {
            if (containsItem(instance)) {
                // A second release of the same object is refused, so it cannot be handed out
                // twice.
                return false;
            } else if (this.size < this.items.length) {
                this.items[this.size] = instance;
                this.size++;
                return true;
            } else {
                return false;
            }
        }
    }
}
