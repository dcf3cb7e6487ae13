/*
 * Serializable base for local and online call profiles, holding their shared identifier and
 * display fields.
 */
package com.telvovia.sipphone.fcccommon.model;

import java.io.Serializable;

public abstract class CallProfile implements Serializable {
    private static final long serialVersionUID = 2860266171620940500L;

    public int mId;
    public String mDisplayName;
    public String mDescription;
    public String mDisplayEmail;
}
