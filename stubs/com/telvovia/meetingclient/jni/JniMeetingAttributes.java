// Stand-in for the maker's native meeting-client SDK and its conference bridge: the meeting
// attributes in force for the client.
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.MeetingAttributes;

import java.util.Collections;
import java.util.List;

/**
 * The attributes the client started with; a missing one reads as false or 0. Each is reported
 * through {@link Listener} when the client reaches the meeting.
 */
public class JniMeetingAttributes {
    private final MeetingAttributes mAttributes;

    JniMeetingAttributes(MeetingAttributes attributes) {
        mAttributes = attributes;
    }

    public boolean getEntryTonesAttribute() {
        return getBoolean(MeetingAttributes.EntryTonesAttribute.class);
    }

    public boolean getShowAttendeesAttribute() {
        return getBoolean(MeetingAttributes.ShowAttendeesAttribute.class);
    }

    /**
     * 0 recording not allowed, 1 allowed, 2 automatic.
     */
    public int getRecordingAttribute() {
        final MeetingAttributes.RecordingAttribute attribute = (mAttributes != null)
                ? mAttributes.getAttribute(MeetingAttributes.RecordingAttribute.class) : null;
        return (attribute != null) ? attribute.getValue() : 0;
    }

    List<MeetingAttributes.Attribute> getAttributes() {
        return (mAttributes != null) ? mAttributes.getAttributes()
                : Collections.<MeetingAttributes.Attribute>emptyList();
    }

    private boolean getBoolean(Class<? extends MeetingAttributes.BooleanAttribute> type) {
        final MeetingAttributes.BooleanAttribute attribute = (mAttributes != null) ? mAttributes.getAttribute(type) : null;
        return attribute != null && attribute.getValue();
    }

    public interface Listener {
        void onAttributeUpdated(MeetingAttributes.Attribute attribute);
    }
}
