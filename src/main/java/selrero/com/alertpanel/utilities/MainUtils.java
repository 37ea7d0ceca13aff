/*
 * UI helpers bound to one Context: vibration and haptic feedback that run only when the passed
 * flag is true, centred long toasts, portrait locking driven by a boolean resource, fullscreen and
 * immersive mode, resolving theme attributes to colours and drawables, and switching the
 * resources' locale. Attribute lookups go through the Context's current theme, so results depend
 * on the theme already applied to that Context.
 */
package selrero.com.alertpanel.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import selrero.com.alertpanel.R;

public class MainUtils {
    private final Context context;

    public MainUtils(Context context) {
        this.context = context;
    }

    public void vibrate(boolean vibrate) {
        // Vibrates for 300 ms; nothing happens when the flag is false.
        if(vibrate) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
        }
    }

    public void hapticFeedback(boolean hapticFeedback, View view) {
        if (hapticFeedback) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public void displayToastMessage(String message) {
        Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
        // Looks up the toast's standard message TextView to centre its text; the null check skips
        // centring when that view is absent.
        TextView v = toast.getView().findViewById(android.R.id.message);
        if(v != null) v.setGravity(Gravity.CENTER);
        toast.show();
    }

    public void lockOrientation(Activity activity) {
        // portrait_only is a bool resource, so its value can differ per resource qualifier and
        // only configurations where it is true get locked to portrait.
        if(context.getResources().getBoolean(R.bool.portrait_only)){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void goFullscreen(Window window) {
        hideStatusBar(window);
        hideNavigationBar(window.getDecorView());
    }

    private void hideNavigationBar(View decorView) {
        // The immersive flags exist from API 19; older versions only get the status bar hidden by
        // hideStatusBar.
        if (Build.VERSION.SDK_INT >= 19) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    public void hideStatusBar(Window window) {
        // Passing FLAG_FULLSCREEN as both value and mask changes only that bit and leaves the
        // window's other flags alone.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public int getAttributeColor(int resId) {
        int[] attrs = new int[] { resId };
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        // Uses the lightPrimary colour when the current theme does not resolve the attribute to a
        // colour; the colour is read before recycle() because the TypedArray cannot be used
        // afterwards.
        int color = ta.getColor(0, context.getResources().getColor(R.color.lightPrimary));
        ta.recycle();
        return color;
    }

    public Drawable getAttributeDrawable(int resId) {
        int[] attrs = new int[] { resId };
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        // The resource id is copied out before recycle(), and 0 is the value returned when the
        // theme holds no resource reference for the attribute.
        int drawableId = ta.getResourceId(0, 0);
        ta.recycle();

        return context.getResources().getDrawable(drawableId);
    }

    public void setApplicationLanguage(String language) {
        Locale locale = new Locale(language);
        Resources resource = context.getResources();
        DisplayMetrics displayMetrics = resource.getDisplayMetrics();
        Configuration config = resource.getConfiguration();
        // Changes the locale on the shared Configuration and pushes it back with
        // updateConfiguration, so resources loaded afterwards use the new language; for example,
        // "en" selects English strings.
        config.locale = locale;
        resource.updateConfiguration(config, displayMetrics);
    }
}
