package com.telvovia.meetingclient.jni.views.controllers.actionables;

/**
 * An action's state and flags packed in one int: the state in the high 16 bits, the flags in the
 * low 16. Flags: 1 visible, 2 enabled. State: 1 activated.
 */
public final class CompoundState {
    public static final int FLAG_VISIBLE = 1;
    public static final int FLAG_ENABLED = 2;
    public static final int STATE_ACTIVATED = 1;

    private CompoundState() {
    }

    public static int encodeCompoundState(int state, int flags) {
        return (state << 16) | (flags & 0xFFFF);
    }

    public static int decodeState(int compoundState) {
        return compoundState >>> 16;
    }

    public static int decodeFlags(int compoundState) {
        return compoundState & 0xFFFF;
    }

    public static boolean isVisible(int compoundState) {
        return (decodeFlags(compoundState) & FLAG_VISIBLE) != 0;
    }

    public static boolean isEnabled(int compoundState) {
        return (decodeFlags(compoundState) & FLAG_ENABLED) != 0;
    }

    public static boolean isActivated(int compoundState) {
        return decodeState(compoundState) == STATE_ACTIVATED;
    }
}
