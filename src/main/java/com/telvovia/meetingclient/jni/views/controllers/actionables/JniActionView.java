package com.telvovia.meetingclient.jni.views.controllers.actionables;

/**
 * A view that shows a meeting action's compound state (see {@link CompoundState}).
 */
public interface JniActionView {
    void setCompoundState(int compoundState);
}
