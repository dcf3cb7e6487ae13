package com.telvovia.commonlib.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telvovia.commonlib.application.Application;

import java.util.ArrayList;

/**
 * Asks for runtime permissions on behalf of callers and tells every listener when a request has
 * been reviewed, whatever the user chose: listeners check the grants themselves.
 */
public class PermissionsController {
    /**
     * Android request codes must fit the lower 16 bits, so the callers' ids are mapped to codes
     * from 1 up to this value.
     */
    private static final int MAX_REQUEST_CODE = 0xFFFF;

    private static PermissionsController sInstance;

    public interface Listener {
        void onPermissionsReviewed(int requestId, Bundle args, String[] permissions);
    }

    private final ArrayList<Listener> mListeners = new ArrayList<>();
    private final SparseArray<PendingRequest> mPendingRequests = new SparseArray<>();
    private int mLastRequestCode = 0;

    private PermissionsController() {
    }

    public static PermissionsController getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionsController();
        }
        return sInstance;
    }

    /**
     * A listener already added is not added twice.
     */
    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(Application.getInstance(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When every permission is already granted the listeners are told at once, before this
     * returns. Otherwise the system is asked for the missing ones and the listeners are told when
     * the activity hands the result to onRequestPermissionsResult.
     */
    public void requestPermissions(Activity activity, int requestId, Bundle args, String[] permissions) {
        final ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            notifyListeners(requestId, args, permissions);
            return;
        }
        final int requestCode = nextRequestCode();
        mPendingRequests.put(requestCode, new PendingRequest(requestId, args, permissions));
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    /**
     * Listeners get the permissions the caller asked for, not only the ones the system was asked
     * about. An unknown request code is ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions) {
        final PendingRequest request = mPendingRequests.get(requestCode);
        if (request == null) {
            return;
        }
        mPendingRequests.remove(requestCode);
        notifyListeners(request.mRequestId, request.mArgs, request.mPermissions);
    }

    /**
     * Cycles through 1..MAX_REQUEST_CODE, skipping codes whose result is still pending.
     */
    private int nextRequestCode() {
        do {
            mLastRequestCode = (mLastRequestCode % MAX_REQUEST_CODE) + 1;
        } while (mPendingRequests.get(mLastRequestCode) != null);
        return mLastRequestCode;
    }

    /**
     * Iterates over a copy, so listeners may remove themselves while being told.
     */
    private void notifyListeners(int requestId, Bundle args, String[] permissions) {
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onPermissionsReviewed(requestId, args, permissions);
        }
    }

    private static class PendingRequest {
        final int mRequestId;
        final Bundle mArgs;
        final String[] mPermissions;

        PendingRequest(int requestId, Bundle args, String[] permissions) {
            mRequestId = requestId;
            mArgs = args;
            mPermissions = permissions;
        }
    }
}
