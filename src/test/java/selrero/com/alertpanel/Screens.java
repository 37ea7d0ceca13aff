package selrero.com.alertpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import selrero.com.alertpanel.storage.StorageService;

/** Drives the app under Robolectric against the stub server (stubs/start.sh). */
public final class Screens {

    /** The stub's plain HTTP REST API, reached as "another client". */
    public static final String STUB = "http://localhost:8080/rest-api-web/";

    private Screens() {}

    /** Runs the main looper (advancing its clock) while the background tasks run, until done. */
    public static void settle(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("the app did not reach the expected state");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs what is due on the main looper, frames included: with the Choreographer paused, a
     * pending layout holds back the looper's other messages until the clock moves on.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits until the activity starts another one, checks its type and starts it the same way. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        settle(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /**
     * Starts an activity. Frames run only as the clock is advanced: the alert panel lays itself out
     * again on every frame, which an unpaused Choreographer would run without end.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ShadowChoreographer.setPaused(true);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The first frames, in which the toolbar's menu is made.
        idle();
        return activity;
    }

    /** Stores a facility's settings as a finished install leaves them. */
    public static StorageService installed(String facilityId, String token, String language, String theme) {
        StorageService storage = new StorageService(RuntimeEnvironment.getApplication());
        storage.setInstallPrefs(facilityId, token, "1234", language, theme, true, true, false);
        storage.setFirstBoot(false);
        storage.setDisplayHelpDialog(false);
        return storage;
    }

    /** The showcase that was shown last on the activity's screen, or null. */
    public static ShowcaseView showcase(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof ShowcaseView) {
                return (ShowcaseView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** The title of the showcase that was shown last on the activity's screen. */
    public static String showcaseTitle(Activity activity) {
        Object textDrawer = ReflectionHelpers.getField(showcase(activity), "textDrawer");
        return ReflectionHelpers.getField(textDrawer, "titleString").toString();
    }

    /** A call to the stub's REST API as another client; returns the body. */
    public static String call(String token, String path, String jsonBody) throws Exception {
        Request.Builder request = new Request.Builder().url(STUB + path).header("client-token", token);
        if (jsonBody != null) {
            request.post(RequestBody.create(MediaType.parse("application/json"), jsonBody));
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            assertNotNull(response.body());
            return response.body().string();
        }
    }
}
