/*
 * Detects a trigger-then-release sequence in a stream of camera state readings. advance first
 * waits for aeState to equal targetId, then waits for afState to be one of expectedIds. It returns
 * true only on that second step, then rearms. Readings not newer than the last accepted one for
 * the current state are ignored.
 */
package com.renvozo.library.camera.basecamera.v2.control;

import android.support.annotation.Nullable;

import java.util.Set;

final class TriggerGate {
    private final int targetId;
    private final Set<Integer> expectedIds;
    private State state;
    @Nullable
    private Long triggerTimestamp;
    @Nullable
    private Long releaseTimestamp;

    public TriggerGate(int targetId, Set<Integer> expectedIds) {
        this.targetId = targetId;
        this.expectedIds = expectedIds;
        this.state = State.WAITING_FOR_TRIGGER;
        this.triggerTimestamp = null;
        this.releaseTimestamp = null;
    }

    // Returns true once a newer result reaches one of the expected ids after the target was triggered.
    public boolean advance(long timestamp, @Nullable Integer aeState, @Nullable Integer afState) {
        boolean targetTriggered = aeState != null && aeState.intValue() == targetId;
        boolean targetReleased = expectedIds.contains(afState);

        // The trigger step is compared with the previous trigger's timestamp and the release step
        // with the previous release. Example: with targetId 5 and expectedIds {2}, advance(10, 5,
        // null) moves to TRIGGERED and returns false. advance(11, null, 2) then returns true and
        // rearms, and the next trigger needs a timestamp above 10.
        if (state == State.WAITING_FOR_TRIGGER && (triggerTimestamp == null || timestamp > triggerTimestamp)) {
            if (targetTriggered) {
                this.state = State.TRIGGERED;
                this.triggerTimestamp = timestamp;

                return false;
            }
        } else if (state == State.TRIGGERED && (releaseTimestamp == null || timestamp > releaseTimestamp)) {
            if (targetReleased) {
                this.state = State.WAITING_FOR_TRIGGER;
                this.releaseTimestamp = timestamp;

                return true;
            }
        }
        return false;
    }

    private enum State {
        WAITING_FOR_TRIGGER, TRIGGERED
    }
}
