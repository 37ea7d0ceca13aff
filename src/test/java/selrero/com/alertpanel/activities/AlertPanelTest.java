/*
 * Drives the alert panel under Robolectric against the stub server, acting both as the user
 * (touches, holds, swipes, menu clicks) and as a second client that posts to the stub's REST API.
 * Each test opens the panel through panel(), which stores an installed facility, starts
 * LaunchActivity and follows it to AlertPanelActivity. Results are checked on the screen (status
 * text, toasts, dialogs, showcases) and on the stub, whose active-message endpoint returns an
 * empty body once no alert is on. The @After method posts stops for every pair the tests may
 * start, so no alert carries over into the next test.
 */
package selrero.com.alertpanel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.Screens;
import selrero.com.alertpanel.adapters.TemplatePickerAdapter;
import selrero.com.alertpanel.models.AlertTemplatePair;
import selrero.com.alertpanel.storage.StorageService;

@RunWith(RobolectricTestRunner.class)
public class AlertPanelTest {

    /**
     * The stub path queried for the facility's current alert; the tests expect an empty body when
     * none is on.
     */
    private static final String ACTIVE = "integration/1/urgentMessage/active";

    private AlertPanelActivity panel;

    /** The panel as the app opens it: launched on a device installed for the facility. */
    private AlertPanelActivity panel(String facilityId) {
        // The token is derived from the facility id, e.g. "cumulus" gives "token-cumulus", the
        // same token that sendElsewhere and Screens.call use.
        Screens.installed(facilityId, "token-" + facilityId, "en", "Selrero");
        LaunchActivity launch = Screens.start(LaunchActivity.class, new Intent());
        panel = Screens.next(launch, AlertPanelActivity.class);
        // The panel is ready only once the templates have loaded and one is selected; a new
        // install picks a template by itself, as the tests expect "Fire" first.
        Screens.settle(() -> selected() != null);
        return panel;
    }

    private String selected() {
        // Read by reflection from the panel's private field; it stays null until the picker has
        // chosen a holder, which is what panel() waits for.
        TemplatePickerAdapter.MyViewHolder holder = ReflectionHelpers.getField(panel, "currentTemplateSelected");
        return holder == null ? null : holder.templatePair.getName();
    }

    private String status() {
        return panel.alertStatusView.getText().toString();
    }

    private static void touch(View view, int action, long downTime, long eventTime) {
        // Both events are at (10, 10) with no meta state; giving the same downTime to DOWN and UP
        // makes the view see them as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, 10, 10, 0));
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses the view, keeps the finger on it for the given time, then lifts it. */
    private static void hold(View view, long millis) {
        // The clock is advanced between DOWN and UP, so timers the button posts on press run as if
        // the finger stayed down. A 3000 ms hold sends the alert, while shortHoldSendsNothing
        // expects a 1000 ms hold not to.
        long now = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, now, now);
        idleFor(millis);
        // The UP time is read after the clock moved, so it lies millis later than the DOWN, e.g.
        // 3000 ms for holdAlertButton.
        touch(view, MotionEvent.ACTION_UP, now, SystemClock.uptimeMillis());
    }

    private void holdAlertButton() {
        hold(panel.alertButton, 3000);
    }

    private void tapAlertButtonThreeTimes() {
        // Each tap's DOWN and UP share one time, and Screens.idle between taps lets the tap's
        // posted work run. The tests expect three taps to stop the alert that is on.
        for (int i = 0; i < 3; i++) {
            long now = SystemClock.uptimeMillis();
            touch(panel.alertButton, MotionEvent.ACTION_DOWN, now, now);
            touch(panel.alertButton, MotionEvent.ACTION_UP, now, now);
            Screens.idle();
        }
    }

    /** A fling across the panel, as a finger swipes it. */
    private void swipe(float fromX, float fromY, float toX, float toY) {
        // The listener is called directly rather than through dispatchTouchEvent, so the gesture
        // reaches the panel's own handler wherever the finger lands.
        View.OnTouchListener listener = shadowOf(panel.mainLayoutView).getOnTouchListener();
        long now = SystemClock.uptimeMillis();
        listener.onTouch(panel.mainLayoutView, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // One MOVE at the midpoint 20 ms in, then UP at 40 ms; e.g. swipe(100, 400, 100, 100)
        // moves 300 px upward in 40 ms, fast enough to count as a fling.
        listener.onTouch(panel.mainLayoutView, MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        listener.onTouch(panel.mainLayoutView, MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, toY, 0));
        // Ten idles advance the clock by about 500 ms, letting the animations and frames started
        // by the fling finish.
        for (int i = 0; i < 10; i++) {
            Screens.idle();
        }
    }

    private void click(View view) {
        // The idle before the click runs any pending layout, since with the Choreographer paused a
        // pending frame holds back the looper's other messages; the idle after runs what the click
        // posted.
        Screens.idle();
        view.performClick();
        Screens.idle();
    }

    private void settleOnToast(int text) {
        // The check compares with the latest toast only, so an earlier toast with the same text
        // would satisfy it; tests that expect a new toast wait for a different one first or read
        // it after the action.
        Screens.settle(() -> panel.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Another client posts an urgent message action ("start" or "stop") to the stub. */
    private static void sendElsewhere(String token, String action, String template, String pairName) throws Exception {
        // The JSON body names the message template and the template pair by plain string
        // concatenation; "start" makes the alert active on the stub and "stop" ends it.
        Screens.call(token, "integration/1/urgentMessage/" + action,
                "{\"messageTemplate\":\"" + template + "\",\"templatePairName\":\"" + pairName + "\"}");
    }

    /** Another client starts an alert, and a status check on the panel sees it. */
    private void startedElsewhere(String activationTemplate, String pairName) throws Exception {
        // Uses the cumulus token, so the stub sees the same facility as the panel but another
        // client.
        sendElsewhere("token-cumulus", "start", activationTemplate, pairName);
        // The status-check button makes the panel ask the stub at once instead of waiting for its
        // periodic check.
        click(panel.alertStatusCheckButton);
        settleOnToast(R.string.alertActivatedFromAnotherDeviceMessage);
    }

    @After
    public void stopAlerts() throws Exception {
        // The panel is paused first, then every pair the tests start is stopped on the stub,
        // cumulus's three and harbour's one, each with its own facility's token.
        if (panel != null) {
            panel.onPause();
        }
        for (String pair : new String[] {"Fire", "Intruder", "Medical"}) {
            sendElsewhere("token-cumulus", "stop", pair + " all clear", pair);
        }
        sendElsewhere("token-harbour", "stop", "Tulipalo ohi", "Tulipalo");
    }

    @Test
    public void alertStartedAndStoppedThroughTheStub() throws Exception {
        panel("cumulus");
        // Back from the first template wraps to the last one, "Medical", which is what the alert
        // is sent with.
        assertEquals("Fire", selected());
        click(panel.templatePickerBackButton);
        Screens.settle(() -> "Medical".equals(selected()));

        holdAlertButton();
        Screens.settle(() -> "Medical".equals(status()));
        assertTrue(Screens.call("token-cumulus", ACTIVE, null).contains("\"title\":\"Medical emergency\""));
        // A running animation on the button layout is how the panel shows that an alert is on; it
        // is expected to be cleared after the stop.
        assertNotNull(panel.alertButtonLayout.getAnimation());

        // The bar swiped up again and another template picked: the stop still names the alert on.
        swipe(100, 400, 100, 100);
        click(panel.templatePickerForwardButton);
        Screens.settle(() -> "Fire".equals(selected()));
        tapAlertButtonThreeTimes();
        Screens.settle(() -> status().equals(panel.getString(R.string.noActiveAlarmText)));
        // An empty body from the stub means the stop reached it and no alert is active for
        // cumulus.
        assertEquals("", Screens.call("token-cumulus", ACTIVE, null));
        assertNull(panel.alertButtonLayout.getAnimation());
    }

    @Test
    public void alertStartedElsewhereIsSeenAndItsStopToo() throws Exception {
        panel("cumulus");
        startedElsewhere("Intruder alert", "Intruder");
        assertEquals("Intruder", status());
        Screens.settle(() -> "Intruder".equals(selected()));

        // Stopped by the other client, and seen by the periodic check.
        sendElsewhere("token-cumulus", "stop", "Intruder all clear", "Intruder");
        // Thirty seconds of looper clock let the panel's periodic status check run, which notices
        // the stop posted by the other client.
        idleFor(30_000);
        settleOnToast(R.string.alertDeactivatedFromAnotherDeviceMessage);
        assertEquals(panel.getString(R.string.noActiveAlarmText), status());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void syncReloadsTheFacilityTemplateList() {
        panel("cumulus");
        // The stored facility is switched after the panel opened, so the sync fetches harbour's
        // templates; the expected names are in the stub's order.
        Screens.installed("harbour", "token-harbour", "en", "Selrero");
        // Menu item 2079 is clicked; the test then waits for the templates-synced toast.
        shadowOf(panel).clickMenuItem(2079);
        settleOnToast(R.string.templatesSyncedText);

        List<String> names = new ArrayList<>();
        for (AlertTemplatePair pair : (List<AlertTemplatePair>) ReflectionHelpers.getField(panel, "templatePairList")) {
            names.add(pair.getName());
        }
        assertEquals(List.of("Tulipalo", "Öljyvuoto", "Myrsky"), names);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletTapsSwipesAndForwardPickTheTemplateThatIsSent() throws Exception {
        panel("cumulus");
        // On the wide landscape layout the picker shows several templates, so position 2 can be
        // tapped directly; it holds "Medical".
        click(((TemplatePickerAdapter.MyViewHolder) panel.templatePicker.findViewHolderForAdapterPosition(2)).itemView);
        assertEquals("Medical", selected());
        // Forward from the last template wraps to the first. A right-to-left swipe moves on to
        // "Intruder", and left-to-right swipes move back, through "Fire" to "Medical".
        click(panel.templatePickerForwardButton);
        Screens.settle(() -> "Fire".equals(selected()));
        swipe(400, 100, 100, 100);
        Screens.settle(() -> "Intruder".equals(selected()));
        swipe(100, 100, 400, 100);
        Screens.settle(() -> "Fire".equals(selected()));
        swipe(100, 100, 400, 100);
        Screens.settle(() -> "Medical".equals(selected()));

        holdAlertButton();
        Screens.settle(() -> "Medical".equals(status()));
        assertTrue(Screens.call("token-cumulus", ACTIVE, null).contains("\"templatePairName\":\"Medical\""));
    }

    @Test
    public void alertSoundPlaysWhileTheAlertIsOnWithSoundEffects() {
        // Every data source reports a 1000 ms duration with no preparation delay, so the shadow
        // media player can prepare and play the alert sound.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The harbour facility's install turns sound effects on.
        InstallActivity install = Screens.start(InstallActivity.class, new Intent());
        install.installCodeInput.setText("654321");
        panel = Screens.next(install, AlertPanelActivity.class);
        Screens.settle(() -> selected() != null);
        holdAlertButton();
        // The panel keeps its player in a private field; the test waits until the field is set,
        // then expects it to be playing, and after the stop expects the field to be cleared.
        Screens.settle(() -> ReflectionHelpers.getField(panel, "alertSoundEffect") != null);
        MediaPlayer sound = ReflectionHelpers.getField(panel, "alertSoundEffect");
        assertTrue(sound.isPlaying());
        tapAlertButtonThreeTimes();
        Screens.settle(() -> ReflectionHelpers.getField(panel, "alertSoundEffect") == null);
    }

    @Test
    public void shortHoldSendsNothing() throws Exception {
        panel("cumulus");
        hold(panel.alertButton, 1000);
        // Three more seconds pass after the release, so a delayed send would have reached the stub
        // before it is queried.
        idleFor(3000);
        assertEquals("", Screens.call("token-cumulus", ACTIVE, null));
        assertEquals(panel.getString(R.string.noActiveAlarmText), status());
    }

    @Test
    public void failedSendsCountDownAndTheThirdOpensTheErrorDialogThatReAuthenticates() {
        panel("cumulus");
        // The stored token is replaced after the panel opened, so the stub refuses every send from
        // here on.
        Screens.installed("cumulus", "not-a-token", "en", "Selrero");
        for (int attemptsLeft = 2; attemptsLeft > 0; attemptsLeft--) {
            holdAlertButton();
            // The toast counts the attempts that remain: 2 after the first failure, 1 after the
            // second; the third failure opens the dialog instead of a toast.
            String toast = panel.getString(R.string.messageFailedToastMessage, panel.getString(R.string.activationText), attemptsLeft);
            Screens.settle(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
            Screens.idle();
        }
        holdAlertButton();
        Screens.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(panel.getString(R.string.messageFailedAlertTitle), shadowOf(dialog).getTitle().toString());

        // The valid token is stored again before the positive button is pressed, so the
        // re-authentication it starts succeeds and dismisses the dialog.
        Screens.installed("cumulus", "token-cumulus", "en", "Selrero");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        settleOnToast(R.string.reAuthenticatedText);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedStatusChecksOpenTheErrorDialogWhoseSettingsAskForThePin() {
        panel("cumulus");
        Screens.installed("cumulus", "not-a-token", "en", "Selrero");
        for (int attemptsLeft = 2; attemptsLeft > 0; attemptsLeft--) {
            click(panel.alertStatusCheckButton);
            String toast = panel.getString(R.string.messageFailedToastMessage, panel.getString(R.string.statusCheckText), attemptsLeft);
            Screens.settle(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
        click(panel.alertStatusCheckButton);
        Screens.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(panel.getString(R.string.statusCheckAlertTitle), shadowOf(dialog).getTitle().toString());

        // The bad token is still stored, so the retry fails: the dialog stays open and only its
        // message changes.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Screens.settle(() -> panel.getString(R.string.reAuthenticationFailedMessage).equals(shadowOf(dialog).getMessage().toString()));
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        PinCodeActivity pin = Screens.next(panel, PinCodeActivity.class);
        // The default of true means this passes only if the panel put the extra and set it to
        // false, so the PIN screen cannot be left with back.
        assertFalse(pin.getIntent().getBooleanExtra("allowBackButton", true));
    }

    @Test
    public void statusCheckOffShowsTheDisabledIconAndAToast() {
        StorageService storage = Screens.installed("cumulus", "token-cumulus", "en", "Selrero");
        // The same install, but with the first boolean off, which the test expects to disable the
        // status check.
        storage.setInstallPrefs("cumulus", "token-cumulus", "1234", "en", "Selrero", false, true, false);
        LaunchActivity launch = Screens.start(LaunchActivity.class, new Intent());
        panel = Screens.next(launch, AlertPanelActivity.class);
        assertEquals(R.drawable.status_check_disabled_white, shadowOf(panel.alertStatusCheckButton.getDrawable()).getCreatedFromResId());
        click(panel.alertStatusCheckButton);
        // Read without waiting, so the toast is expected to be shown synchronously by the click.
        assertEquals(panel.getString(R.string.statusCheckDisabledText), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncAndHelpAreRefusedWhileAnAlertIsOn() throws Exception {
        panel("cumulus");
        // Starting the alert from the other client puts the panel into the alert state without a
        // hold.
        startedElsewhere("Fire alarm", "Fire");

        shadowOf(panel).clickMenuItem(2079);
        assertEquals(panel.getString(R.string.syncNotAllowedMessage), ShadowToast.getTextOfLatestToast());
        shadowOf(panel).clickMenuItem(2080);
        assertEquals(panel.getString(R.string.tutorialNotAllowedMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noTemplatesOpensItsDialogWithReSyncAndSettings() {
        panel("cumulus");
        // The panel switches to a facility whose template list on the stub is empty, so the sync
        // that follows finds no templates.
        Screens.installed("emptyhall", "token-emptyhall", "en", "Selrero");
        shadowOf(panel).clickMenuItem(2079);
        Screens.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(panel.getString(R.string.syncFailedAlertTitle), shadowOf(dialog).getTitle().toString());

        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive button retries the sync while the dialog stays open, showing the retrieving
        // message in place of its text.
        assertEquals(panel.getString(R.string.retrievingTemplatesTextWithoutLineBreak), shadowOf(dialog).getMessage().toString());
        MenuItem sync = ReflectionHelpers.getField(panel, "templateSyncButton");
        // The test waits until the sync menu item has no action view, taken here as the retry
        // having ended; the list is still empty, so the dialog is expected to remain.
        Screens.settle(() -> sync.getActionView() == null);
        assertTrue(dialog.isShowing());

        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        PinCodeActivity pin = Screens.next(panel, PinCodeActivity.class);
        assertFalse(pin.getIntent().getBooleanExtra("allowBackButton", true));
    }

    @Test
    public void infoButtonAndLongPressShowTheTemplatesDetails() {
        panel("cumulus");
        click(panel.alertInfoButton);
        assertEquals("Fire", Screens.showcaseTitle(panel));
        // A long press on the first template shows that template's own title in the showcase,
        // which differs from the pair name that the info button shows.
        panel.templatePicker.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Screens.idle();
        assertEquals("Fire alarm", Screens.showcaseTitle(panel));
    }

    @Test
    public void helpRunsTheSixStepTutorial() {
        panel("cumulus");
        shadowOf(panel).clickMenuItem(2080);
        Screens.idle();
        assertEquals(panel.getString(R.string.templatePickerHelpTitle) + " (1/6)", Screens.showcaseTitle(panel));
        for (int step = 2; step <= 6; step++) {
            click(ReflectionHelpers.getField(Screens.showcase(panel), "mEndButton"));
            String title = Screens.showcaseTitle(panel);
            // The last six characters hold the step counter, e.g. " (3/6)" on the third step; the
            // end button of each showcase moves to the next.
            assertEquals(" (" + step + "/6)", title.substring(title.length() - 6));
        }
        assertEquals(panel.getString(R.string.syncButtonHelpTitle) + " (6/6)", Screens.showcaseTitle(panel));
    }

    @Test
    public void debugModeAddsItsMenuItem() {
        Context context = RuntimeEnvironment.getApplication();
        // The preference is committed before the panel opens, because the test expects the menu
        // built at start to already hold item 2081.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_debug_mode_enabled), true).commit();
        panel("cumulus");
        assertNotNull(panel.toolbar.getMenu().findItem(2081));
        panel.toolbar.getMenu().performIdentifierAction(2081, 0);
        assertEquals(panel.getString(R.string.debugModeEnabledText), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holdingTheToolbarOpensThePinScreenAndBackIsRefused() {
        panel("cumulus");
        // Without debug mode the menu lacks item 2081.
        assertNull(panel.toolbar.getMenu().findItem(2081));
        panel.onBackPressed();
        assertEquals(panel.getString(R.string.backNotAllowedMessage), ShadowToast.getTextOfLatestToast());

        // Holding the toolbar for 1500 ms is enough for the panel to start the PIN screen, which
        // Screens.next waits for and checks.
        hold(panel.toolbar, 1500);
        Screens.next(panel, PinCodeActivity.class);
    }
}
