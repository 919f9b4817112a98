/*
 * Shows or hides the activity's splash according to a type code. Type 0, and any value other than
 * 1 to 3, hides it. Types 1, 2 and 3 show it and schedule a type-4 task on the main looper 20
 * seconds later, which hides the splash whatever happened in between.
 */
package app.panel;

import android.os.Handler;
import android.os.Looper;

import com.selmeren.app.MainActivity;

public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final int type;

    public ActivityTask(MainActivity activity, int type) { this.activity = activity; this.type = type; }

    @Override public final void run() {
        if (type == 0) activity.hideSplash();
        else if (type == 1) {
            activity.showSplash();
            new Handler(Looper.getMainLooper()).postDelayed(new ActivityTask(activity, 4), 20_000L);
        }
        else if (type == 2) {
            activity.showSplash();
            new Handler(Looper.getMainLooper()).postDelayed(new ActivityTask(activity, 4), 20_000L);
        }
        else if (type == 3) {
            activity.showSplash();
            new Handler(Looper.getMainLooper()).postDelayed(new ActivityTask(activity, 4), 20_000L);
        }
        else activity.hideSplash();
    }
}
