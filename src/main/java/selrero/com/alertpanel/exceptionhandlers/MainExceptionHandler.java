/*
 * Replaces crash handling for the thread it is installed on. When the stored debug-mode flag is
 * on, it opens DebugActivity with the printed stack trace under "exceptionMessage" and the simple
 * class name of the held context under "lastActivity"; otherwise it starts LaunchActivity again.
 * Either way it then calls System.exit(0), ending the current process.
 */
package selrero.com.alertpanel.exceptionhandlers;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

import selrero.com.alertpanel.activities.DebugActivity;
import selrero.com.alertpanel.activities.LaunchActivity;
import selrero.com.alertpanel.storage.StorageService;

public class MainExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final StorageService storage;

    public MainExceptionHandler(Context context) {
        this.context = context;
        this.storage = new StorageService(context);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        if (storage.getDebugModeEnabled()) {
            StringWriter stackTrace = new StringWriter();

            // The trace is printed into a string so it can travel as an Intent extra.
            exception.printStackTrace(new PrintWriter(stackTrace));

            Intent debugActivity = new Intent(context, DebugActivity.class);
            debugActivity.putExtra("lastActivity", context.getClass().getSimpleName());
            debugActivity.putExtra("exceptionMessage", stackTrace.toString());

            context.startActivity(debugActivity);
        } else {
            Intent launchActivity = new Intent(context, LaunchActivity.class);

            context.startActivity(launchActivity);
        }

        System.exit(0);
    }
}
