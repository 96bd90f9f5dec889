/*
 * Keeps, for each process id, a map from Activity instance hash code to the last integer lifecycle
 * state stored for it, and counts entries across all processes. The provider reads countStates
 * before and after each putState or takeState to see whether an entry was added or removed. Every
 * method is synchronized on the cache instance.
 */
package com.renvozo.library.analytics.core.provider;

import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * 存储每个Process内各个Activity的状态
 */
final class ActivityStateCache {

    /**
     * Outer key is a process id and inner key an Activity hash code. No method removes inner
     * arrays, so an emptied process keeps an empty array that adds nothing to countStates.
     */
    private final SparseArray<SparseIntArray> states = new SparseArray<>();

    /**
     * 统计所有的Activity总数量
     */
    synchronized int countStates() {
        int size = 0;
        final SparseArray<SparseIntArray> states = this.states;
        for (int index = 0, last = states.size(); index < last; ++index) {
            size += states.valueAt(index).size();
        }
        return size;
    }

    /**
     * 获取上个状态，并移除该Activity
     *
     * @param pid          所在进程Id
     * @param hashcode     所在Activity实例Hashcode
     * @param defaultValue 如果无上个状态时的默认值
     */
    synchronized int takeState(final int pid, final int hashcode, final int defaultValue) {
        final SparseIntArray array = states.get(pid);
        if (array == null) {
            return defaultValue;
        }
        final int result = array.get(hashcode, defaultValue);
        // Dropping the entry makes the next countStates one lower, which is how the provider sees
        // a destroy.
        array.delete(hashcode);
        return result;
    }

    /**
     * 获取上个状态，并储存当前状态
     *
     * @param pid          所在进程Id
     * @param hashcode     所在Activity实例Hashcode
     * @param current      当前状态
     * @param defaultValue 如果无上个状态时的默认值
     */
    synchronized int putState(final int pid, final int hashcode, final int current, final int defaultValue) {
        final SparseArray<SparseIntArray> states = this.states;
        final SparseIntArray array = states.get(pid);
        if (array != null) {
            // Returns the old value before overwriting it; for example, a start after a create
            // returns 1 and stores 2.
            final int previous = array.get(hashcode, defaultValue);
            array.put(hashcode, current);
            return previous;
        }
        final SparseIntArray createdArray = new SparseIntArray();
        createdArray.put(hashcode, current);
        states.put(pid, createdArray);
        return defaultValue;
    }

    /**
     * 复制该Pid所在进程的所有Activity的状态数据
     */
    @Nullable
    synchronized SparseIntArray copyStates(final int pid) {
        final SparseIntArray states = this.states.get(pid);
        if (states != null) {
            // A copy lets the crash path iterate while takeState and the handlers change the live
            // array.
            return states.clone();
        }
        return null;
    }
}
