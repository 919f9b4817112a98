/*
 * The splash helper for Android 12 and later, where androidx hands the splash to the system's own
 * splash screen.
 */
package splash;

import android.app.Activity;

public class SplashScreenApi31Helper extends SplashScreenHelper {
    public SplashScreenApi31Helper(Activity activity) { super(activity); }
}
