/*
 * Installs the androidx splash screen on the activity before its content is set, and hands on the
 * condition that keeps the system splash on screen.
 */
package splash;

import android.app.Activity;

import androidx.core.splashscreen.SplashScreen;

public class SplashScreenHelper {
    public final Activity activity;
    /**
     * Null until install has run.
     */
    public SplashScreen splashScreen;

    public SplashScreenHelper(Activity activity) { this.activity = activity; }

    public void install() { splashScreen = SplashScreen.installSplashScreen(activity); }

    public void setKeepOnScreenCondition(SplashScreen.KeepOnScreenCondition condition) {
        splashScreen.setKeepOnScreenCondition(condition);
    }
}
