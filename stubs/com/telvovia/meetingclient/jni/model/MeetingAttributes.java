// Stand-in for the maker's native meeting-client SDK and its conference bridge: the meeting
// attributes a client starts a meeting with.
package com.telvovia.meetingclient.jni.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of meeting attributes, at most one of each kind; a later put replaces an earlier one.
 */
public class MeetingAttributes {
    private final Map<Class<? extends Attribute>, Attribute> mAttributes = new LinkedHashMap<>();

    public void putAttribute(Attribute attribute) {
        mAttributes.put(attribute.getClass(), attribute);
    }

    /**
     * The attribute of that kind, or null when none was put.
     */
    public <T extends Attribute> T getAttribute(Class<T> type) {
        return type.cast(mAttributes.get(type));
    }

    public List<Attribute> getAttributes() {
        return new ArrayList<>(mAttributes.values());
    }

    public abstract static class Attribute {
    }

    public abstract static class BooleanAttribute extends Attribute {
        private final boolean mValue;

        protected BooleanAttribute(boolean value) {
            mValue = value;
        }

        public boolean getValue() {
            return mValue;
        }
    }

    public abstract static class IntAttribute extends Attribute {
        private final int mValue;

        protected IntAttribute(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Participants see everyone; without it they see only hosts and themselves.
     */
    public static class ShowAttendeesAttribute extends BooleanAttribute {
        public ShowAttendeesAttribute(boolean value) {
            super(value);
        }
    }

    public static class AnnounceAttendeesCountAttribute extends BooleanAttribute {
        public AnnounceAttendeesCountAttribute(boolean value) {
            super(value);
        }
    }

    /**
     * Joins are announced.
     */
    public static class EntryTonesAttribute extends BooleanAttribute {
        public EntryTonesAttribute(boolean value) {
            super(value);
        }
    }

    public static class ExitTonesAttribute extends BooleanAttribute {
        public ExitTonesAttribute(boolean value) {
            super(value);
        }
    }

    public static class AskJobCodeAttribute extends BooleanAttribute {
        public AskJobCodeAttribute(boolean value) {
            super(value);
        }
    }

    public static class ChatAttribute extends BooleanAttribute {
        public ChatAttribute(boolean value) {
            super(value);
        }
    }

    /**
     * 0 recording not allowed, 1 allowed, 2 started automatically when the client joins.
     */
    public static class RecordingAttribute extends IntAttribute {
        public RecordingAttribute(int value) {
            super(value);
        }
    }

    public static class StartWaitAttribute extends IntAttribute {
        public StartWaitAttribute(int value) {
            super(value);
        }
    }

    public static class StopWaitAttribute extends IntAttribute {
        public StopWaitAttribute(int value) {
            super(value);
        }
    }
}
