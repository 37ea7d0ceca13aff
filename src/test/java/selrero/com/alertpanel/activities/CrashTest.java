/*
 * Checks what the app's uncaught-exception handler does after PinCodeActivity has installed it: in
 * debug mode it leads to DebugActivity showing the stack trace and screen name, otherwise straight
 * back to LaunchActivity. Because the handler calls System.exit, a security manager is put in
 * place before each test so the exit throws a SecurityException carrying its status, and it is
 * removed afterwards. crash() invokes the handler directly on the test thread and then returns the
 * screen, so Screens.next can follow the activity that the handler started.
 */
package selrero.com.alertpanel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.Screens;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /** MainExceptionHandler ends the process; here System.exit throws instead of ending the test JVM. */
    @Before
    public void keepTheJvm() {
        // Every permission check passes, so the test and Robolectric keep working; only the exit
        // is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkPermission(Permission permission, Object context) {}

            @Override
            public void checkExit(int status) {
                // The status goes into the message, so crash() can check that the handler exits
                // with 0.
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void restore() {
        // Removing the manager restores the normal System.exit for the other tests in the JVM.
        System.setSecurityManager(null);
    }

    /** An uncaught exception on the screen, handled by the handler that the screen installed. */
    private static PinCodeActivity crash(boolean debugMode) {
        Screens.installed("cumulus", "token-cumulus", "en", "Selrero");
        PinCodeActivity screen = Screens.start(PinCodeActivity.class, new Intent());
        // The preference is written after the screen started; the two tests differ only in this
        // value and expect different screens, so the handler reads it when it runs.
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putBoolean(screen.getString(R.string.pref_key_debug_mode_enabled), debugMode).commit();
        try {
            // Called directly rather than by throwing, so the exception never leaves the test
            // thread; the handler must end in System.exit for the catch to be reached.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the handler returned without ending the process");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        }
        return screen;
    }

    @Test
    public void debugModeShowsTheStackTraceAndTheScreenName() {
        PinCodeActivity screen = crash(true);
        DebugActivity debug = Screens.next(screen, DebugActivity.class);
        String stackTrace = debug.exceptionView.getText().toString();
        // The trace text starts with the exception's own description, type and message.
        assertTrue(stackTrace.startsWith("java.lang.IllegalStateException: boom"));
        assertEquals(debug.getString(R.string.debugTitle, "PinCodeActivity"), debug.debugTitle.getText().toString());

        // The button toggles between the trace and the device info, and its label switches to
        // offer the trace back; the second press restores the same text.
        debug.deviceInfoButton.performClick();
        assertTrue(debug.exceptionView.getText().toString().contains(debug.getString(R.string.versionName)));
        assertEquals(debug.getString(R.string.stacktraceText), debug.deviceInfoButton.getText().toString());
        Screens.idle();
        debug.deviceInfoButton.performClick();
        assertEquals(stackTrace, debug.exceptionView.getText().toString());

        Screens.idle();
        debug.findViewById(R.id.restartButton).performClick();
        Screens.next(debug, LaunchActivity.class);
    }

    @Test
    public void withoutDebugModeTheAppStartsAgain() {
        Screens.next(crash(false), LaunchActivity.class);
    }
}
