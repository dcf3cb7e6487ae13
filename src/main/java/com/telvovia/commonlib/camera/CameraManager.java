package com.telvovia.commonlib.camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.os.Looper;

import com.telvovia.commonlib.application.Application;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Follows whether any camera is in use, by this app or another: a camera that the system reports
 * unavailable through android.hardware.camera2's AvailabilityCallback is in use. State listeners
 * hear each change: state 1 while a camera is in use, else 0; flags are the lens facings of the
 * cameras in use (1 front, 2 back, 4 external).
 */
public class CameraManager {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    public static final int FLAG_FRONT = 1;
    public static final int FLAG_BACK = 2;
    public static final int FLAG_EXTERNAL = 4;

    public interface StateListener {
        void onStateChanged(int state, int flags);
    }

    /**
     * Adapter for listeners that override only what they need.
     */
    public static class StateListenerImpl implements StateListener {
        @Override
        public void onStateChanged(int state, int flags) {
        }
    }

    public static class Utils {
        private Utils() {
        }

        public static boolean isActive() {
            return CameraManager.getInstance().getState() == STATE_ACTIVE;
        }
    }

    private static CameraManager sInstance;

    private final Application mApplication;
    private final android.hardware.camera2.CameraManager mCameraManager;
    private final HashSet<String> mCamerasInUse = new HashSet<>();
    private final ArrayList<StateListener> mStateListeners = new ArrayList<>();

    /**
     * One instance per application object (a new application, as in a new test, gets a new one).
     */
    public static synchronized CameraManager getInstance() {
        final Application application = Application.getInstance();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new CameraManager(application);
        }
        return sInstance;
    }

    private CameraManager(Application application) {
        mApplication = application;
        mCameraManager = (android.hardware.camera2.CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
        mCameraManager.registerAvailabilityCallback(mAvailabilityCallback, new Handler(Looper.getMainLooper()));
    }

    public void addStateListener(StateListener listener) {
        if (!mStateListeners.contains(listener)) {
            mStateListeners.add(listener);
        }
    }

    public int getState() {
        return mCamerasInUse.isEmpty() ? STATE_INACTIVE : STATE_ACTIVE;
    }

    /**
     * The lens facings of the cameras in use; one whose characteristics can't be read counts as
     * external.
     */
    public int getFlags() {
        int flags = 0;
        for (String cameraId : mCamerasInUse) {
            Integer facing = null;
            try {
                facing = mCameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
            } catch (Exception ignore) {
            }
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                flags |= FLAG_FRONT;
            } else if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                flags |= FLAG_BACK;
            } else {
                flags |= FLAG_EXTERNAL;
            }
        }
        return flags;
    }

    private void onCameraInUseChanged(String cameraId, boolean inUse) {
        final boolean changed = inUse ? mCamerasInUse.add(cameraId) : mCamerasInUse.remove(cameraId);
        if (changed) {
            final int state = getState();
            final int flags = getFlags();
            for (StateListener listener : new ArrayList<>(mStateListeners)) {
                listener.onStateChanged(state, flags);
            }
        }
    }

    private final android.hardware.camera2.CameraManager.AvailabilityCallback mAvailabilityCallback =
            new android.hardware.camera2.CameraManager.AvailabilityCallback() {
                @Override
                public void onCameraAvailable(String cameraId) {
                    onCameraInUseChanged(cameraId, false);
                }

                @Override
                public void onCameraUnavailable(String cameraId) {
                    onCameraInUseChanged(cameraId, true);
                }
            };
}
