package com.telvovia.commonlib.application;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Base application: the process-wide instance, the list of live activities and whether any of
 * them is in the foreground. ActivityExtension reports the activities' life cycles here.
 */
public class Application extends android.app.Application {
    /**
     * Between one activity's pause and the next one's resume the app is still in the
     * foreground, so going to the background is only reported after this delay.
     */
    private static final long BACKGROUND_DELAY = 700L;

    private static Application sInstance;

    private final Activities mActivities = new Activities();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            setInForeground(false);
        }
    };
    private int mResumedActivitiesCount = 0;
    private boolean mInForeground = false;

    public Application() {
        sInstance = this;
    }

    public static Application getInstance() {
        return sInstance;
    }

    public Activities getActivities() {
        return mActivities;
    }

    public boolean isInForeground() {
        return mInForeground;
    }

    /**
     * Called when the app comes to the foreground or goes to the background.
     */
    protected void onForegroundStateChanged(boolean inForeground) {
    }

    public void onActivityCreated(Activity activity) {
        mActivities.add(activity);
    }

    public void onActivityResumed(Activity activity) {
        mActivities.moveToTop(activity);
        mResumedActivitiesCount++;
        mHandler.removeCallbacks(mBackgroundRunnable);
        setInForeground(true);
    }

    public void onActivityPaused(Activity activity) {
        mResumedActivitiesCount = Math.max(0, mResumedActivitiesCount - 1);
        if (mResumedActivitiesCount == 0) {
            mHandler.removeCallbacks(mBackgroundRunnable);
            mHandler.postDelayed(mBackgroundRunnable, BACKGROUND_DELAY);
        }
    }

    public void onActivityDestroyed(Activity activity) {
        mActivities.remove(activity);
    }

    private void setInForeground(boolean inForeground) {
        if (mInForeground != inForeground) {
            mInForeground = inForeground;
            onForegroundStateChanged(inForeground);
        }
    }

    /**
     * Live activities, the most recently resumed last.
     */
    public static class Activities {
        private final ArrayList<WeakReference<Activity>> mActivities = new ArrayList<>();

        public Activity getTopActivity() {
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                final Activity activity = mActivities.get(i).get();
                if (activity != null && !activity.isFinishing()) {
                    return activity;
                }
            }
            return null;
        }

        void add(Activity activity) {
            remove(activity);
            mActivities.add(new WeakReference<>(activity));
        }

        void moveToTop(Activity activity) {
            add(activity);
        }

        void remove(Activity activity) {
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                final Activity item = mActivities.get(i).get();
                if (item == null || item == activity) {
                    mActivities.remove(i);
                }
            }
        }
    }
}
