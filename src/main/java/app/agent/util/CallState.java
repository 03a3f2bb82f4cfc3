/*
 * Immutable value holding a call's phase string and two flags, with value-based equality and a
 * derived inactive test.
 */
package app.agent.util;

import java.util.Objects;

public final class CallState {

    public final String phase;

    public final boolean muted;

    public final boolean micOff;

    public CallState(String phase, boolean muted, boolean micOff) {
        this.phase = phase;
        this.muted = muted;
        this.micOff = micOff;
    }

    public final boolean isInactive() {
        // Muting alone does not make a call inactive; only the phases "paused" and "error", or the
        // mic being off, do.
        return (Objects.equals(this.phase, "paused") || Objects.equals(this.phase, "error")) || this.micOff;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CallState)) {
            return false;
        }
        CallState callState = (CallState) obj;
        // Two states are equal only if the phase and both flags all match.
        return Objects.equals(this.phase, callState.phase) && this.muted == callState.muted && this.micOff == callState.micOff;
    }

    @Override
    public final int hashCode() {
        int hash = this.phase.hashCode() * 31;
        int hash2 = (Boolean.hashCode(this.muted) + hash) * 31;
        return Boolean.hashCode(this.micOff) + hash2;
    }

    @Override
    public final String toString() {
        return "CallState(phase=" + this.phase + ", muted=" + this.muted + ", micOff=" + this.micOff + ")";
    }
}
