/*
 * Runs an alarm panel with two modes, held in alertMode. In activation mode (0), holding the big
 * button for three seconds fills a ring progress bar and sends a "start" urgent message for the
 * highlighted template. In deactivation mode (1), three quick taps send "stop". Network work is
 * done by service objects that report back through the delegate callbacks; those callbacks switch
 * modes, update the status text and count failed attempts. After each reply a status check is
 * posted again 30 seconds later, so the panel follows alerts raised or cleared on other devices.
 * The shared alertButtonActive flag blocks input while a request or animation is in flight, and
 * clearHandlers cancels pending delayed work before the screen is left.
 */
package selrero.com.alertpanel.activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.ArrayList;

import org.json.JSONObject;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.adapters.TemplatePickerAdapter;
import selrero.com.alertpanel.exceptionhandlers.MainExceptionHandler;
import selrero.com.alertpanel.listeners.OnSwipeTouchListener;
import selrero.com.alertpanel.models.AlertTemplatePair;
import selrero.com.alertpanel.network.AlertStatusService;
import selrero.com.alertpanel.network.AlertTemplateService;
import selrero.com.alertpanel.network.AuthenticationService;
import selrero.com.alertpanel.network.UrgentMessageService;
import selrero.com.alertpanel.runnables.StoppableRunnable;
import selrero.com.alertpanel.storage.StorageService;
import selrero.com.alertpanel.utilities.MainUtils;

/**
 * Serves as the delegate for four network services and as the click and long-click listener of the
 * template picker adapter. Each service is built with this activity passed twice, as context and
 * as delegate.
 */
public class AlertPanelActivity extends AppCompatActivity implements AlertStatusService.TaskDelegate,
        UrgentMessageService.TaskDelegate, TemplatePickerAdapter.OnItemClicked, TemplatePickerAdapter.OnItemLongClicked,
        AlertTemplateService.TaskDelegate, AuthenticationService.TaskDelegate
{
    /**
     * ButterKnife.bind in onCreate fills these fields, so they are null until that call; no code
     * touching them may run earlier in onCreate.
     */
    @BindView(R.id.alertToolbar) Toolbar toolbar;
    @BindView(R.id.alertStatusView) TextView alertStatusView;
    @BindView(R.id.alertStatusCheckButton) ImageView alertStatusCheckButton; //button
    @BindView(R.id.alertButtonText) TextView alertButtonText;
    @BindView(R.id.alertInfoButton) ImageView alertInfoButton; //button
    @BindView(R.id.alertStatusLayout) LinearLayout alertStatusLayout;
    @BindView(R.id.alertStatusCheckButtonLayout) LinearLayout alertStatusCheckButtonLayout;
    @BindView(R.id.alertInfoButtonLayout) LinearLayout alertInfoButtonLayout;
    @BindView(R.id.alertButtonLayout) LinearLayout alertButtonLayout; //button
    @BindView(R.id.alertProgressBar) DonutProgress alertProgressBar;
    @BindView(R.id.alertButtonImage) ImageView alertButtonImage;
    @BindView(R.id.alertExtraButtonsLayout) LinearLayout alertExtraButtonsLayout;
    @BindView(R.id.alertButton) FrameLayout alertButton;
    @BindView(R.id.alertPanelMainLayoutView) LinearLayout mainLayoutView;
    @BindView(R.id.templatePicker) RecyclerView templatePicker;
    @BindView(R.id.bottomBar) LinearLayout bottomBar;
    @BindView(R.id.templatePickerForwardButton) LinearLayout templatePickerForwardButton;
    @BindView(R.id.templatePickerBackButton) LinearLayout templatePickerBackButton;

    /**
     * Used both as the hold time in milliseconds and as the ring's maximum, set in setUpViews, so
     * one progress unit equals one millisecond of holding. In deactivation mode each tap adds
     * 1000, so three taps reach it.
     */
    private final int alertCountdownNumber = 3000;
    private final Handler alertHandler = new Handler(); //this is for the delay for the alert
    private final Handler tapCountHandler = new Handler(); //this is for the tap delay
    private final Handler statusCheckHandler = new Handler(); //this is for the status check
    /**
     * Holds the 1.5 second long-press on the toolbar that opens the PIN screen.
     */
    private final Handler topBarPressHandler = new Handler();
    /**
     * Holds the single pending reset of requestAttempts, posted one minute after the latest
     * failure.
     */
    private final Handler requestAttemptHandler = new Handler();
    private int alertMode = 0; //0 is activation mode, 1 is shut-off mode
    /**
     * Budget of failed requests. Each failure lowers it by one and at zero an error dialog opens.
     * It goes back to 3 one minute after the latest failure, or at once on successful
     * re-authentication.
     */
    private int requestAttempts = 3;
    /**
     * Number of tutorial steps passed so far. It is 0 before the first click, is raised by
     * tutorialShowcaseOnClick, and returns to 0 after the last step or on rotation.
     */
    private int tutorialShowcaseSpot = 0;
    /**
     * Height of the bottom bar as laid out in onCreate. The bar counts as shown at this height and
     * as hidden at 0; while it animates between the two, neither the show check nor the hide check
     * fires.
     */
    private int bottomBarInitHeight = 0;
    /**
     * Theme colours, read once in onCreate from the attributes of the theme set there.
     */
    private int toolbarColor;
    private int alertButtonColor;
    private int alertStatusBackgroundColor;

    private MainUtils mainUtils;
    private StorageService storage;

    /**
     * Created in setUpViews and reused for every press. longPressNotifier gives them new start
     * values and durations before each start.
     */
    private ObjectAnimator progressBarAnim;
    private ObjectAnimator progressBarReverseAnim;

    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists; a sync swaps its icon for a
     * spinner.
     */
    private MenuItem templateSyncButton;
    private ShowcaseView currentTutorialShowcase;
    /**
     * Kept so that rotation and entering deactivation mode can hide an open info showcase.
     */
    private ShowcaseView currentNormalShowcase;
    private TemplatePickerAdapter adapter;
    /**
     * View holder of the highlighted template. Its adapter position drives back, forward and swipe
     * navigation, and its templatePair is what a "start" message sends. It is set by
     * onTemplatePicked and by the layout listener, which picks position 0.
     */
    private TemplatePickerAdapter.MyViewHolder currentTemplateSelected;
    /**
     * Pair of the running alert, set when a "start" succeeds or when a status reply reports an
     * alert. "stop" messages and the info button in deactivation mode read it.
     */
    private AlertTemplatePair activeAlert;

    private boolean portraitMode = false;
    /**
     * Input gate checked by the alert button, the info and status buttons, template selection and
     * the ring animations. It is false while a request or the bottom bar animation is running.
     */
    private boolean alertButtonActive = true;
    private boolean statusCheckEnabled = true;
    private boolean vibrationEnabled = true;
    private boolean alertSoundEnabled = false;
    /**
     * Follows bottom bar visibility: bottomBarShow sets it true when showing and false when
     * hiding, so left and right swipes work only while the bar is visible.
     */
    private boolean swipeActionEnabled = true;
    /**
     * Loaded from the "templates" intent extra when empty. A sync clears and refills it, then
     * notifies the adapter.
     */
    private ArrayList<AlertTemplatePair> templatePairList = new ArrayList<>();
    /**
     * Both are built lazily by startAlertEffects; the player is released and set back to null by
     * stopAlertEffects.
     */
    private Animation alertBlinkAnim = null;
    private MediaPlayer alertSoundEffect = null;
    /**
     * Written on the UI thread and read by the vibrator loop on its own thread, hence volatile.
     * Each loop compares its own thread with this field, so only the newest thread keeps
     * vibrating.
     */
    private volatile Thread alertVibratorThread = null;
    /**
     * Each dialog is built on first use and reused afterwards; its title and message are rewritten
     * each time it opens.
     */
    private AlertDialog requestFailedDialog = null;
    private AlertDialog noTemplatesFoundDialog = null;

    /**
     * Fires after the toolbar is held for 1.5 s. It clears all pending work first so no delayed
     * alert, status check or vibration runs while the PIN screen is in front.
     */
    private final Runnable topBarPressRunner = new Runnable() {
        @Override
        public void run() {
            mainUtils.hapticFeedback(vibrationEnabled, toolbar);
            topBarPressHandler.removeCallbacksAndMessages(null);
            clearHandlers();
            Intent intent = new Intent(AlertPanelActivity.this, PinCodeActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Posted 30 s after each status reply. clearHandlers calls stop on it and onResume calls start
     * again.
     */
    private final StoppableRunnable statusCheckRunner = new StoppableRunnable() {
        @Override
        public void stoppableRun() {
            createNewStatusCheck();
        }
    };

    /**
     * Runs on its own thread: 700 ms of vibration, then a 1400 ms sleep (so 700 ms on, 700 ms
     * off). It repeats until alertMode leaves 1, stop() is called or a newer thread replaces it
     * (after a quick pause and resume). An interrupt only cuts the sleep short.
     */
    private final StoppableRunnable alertVibratorRunnable = new StoppableRunnable() {
        @Override
        public void stoppableRun() {
            // All three conditions are read again after each sleep, so a stop, a mode change or a
            // replacement takes effect within about 1.4 s.
            while (alertMode == 1 && !this.isStopped() && Thread.currentThread() == alertVibratorThread) {
                Vibrator v = (Vibrator) AlertPanelActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(700);

                try {
                    Thread.sleep(1400);
                } catch (InterruptedException e){/*Do Nothing*/}
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) { //happens only once when the activity is first created
        // Installed first, for every thread in the process, so a crash during the rest of setup
        // also reaches this handler.
        Thread.setDefaultUncaughtExceptionHandler(new MainExceptionHandler(this));
        portraitMode = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        storage = new StorageService(this);
        mainUtils = new MainUtils(this);
        // Language and theme are applied before super.onCreate and setContentView so the inflated
        // layout and the attribute colours read next use them.
        mainUtils.lockOrientation(this);
        mainUtils.setApplicationLanguage(storage.getLanguage());
        setTheme(storage.getTheme());
        super.onCreate(savedInstanceState);
        // Reads theme attributes, so it has to follow setTheme.
        retrieveAttributeColors();
        retrievePrefs();
        setContentView(R.layout.activity_alert_panel);
        ButterKnife.bind(this); //Injects views into activity
        // Read right after binding, before any bottom bar animation has changed the height.
        bottomBarInitHeight = bottomBar.getLayoutParams().height;
        setUpViews();
        // startStatusCheck posts a check 30 s out. If checks are enabled, createNewStatusCheck
        // then starts one at once; its first step removes that post, so only the immediate check
        // remains and the 30 s cycle restarts from its reply.
        startStatusCheck();
        if (statusCheckEnabled) {createNewStatusCheck();}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Turns the status runner back on after the stop issued by clearHandlers in onPause.
        statusCheckRunner.start();
        mainUtils.goFullscreen(getWindow());
        // onPause stopped the vibration, blink and sound through clearHandlers; while an alert is
        // active they are started again here. A new vibrator thread replaces any older one, and it
        // starts only if vibration is enabled.
        if (alertMode == 1) {startActiveAlertVibrator(); startAlertEffects();}
        // Drops any tap count left over from before the pause.
        resetDeactivationProcess();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels every delayed post and stops the vibrator loop and the alert sound while the
        // screen is not in front.
        clearHandlers();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mainUtils.setApplicationLanguage(storage.getLanguage());

        if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) != portraitMode) {
            // Reads the orientation from the current resources rather than from newConfig.
            portraitMode = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (currentTutorialShowcase != null) {
                currentTutorialShowcase.hide();
                tutorialShowcaseSpot = 0;
            }
            if (currentNormalShowcase != null) {currentNormalShowcase.hide();}
            setExtraButtonsLayout();
            setUpTemplatePicker();
        }
    }

    @Override
    public void onBackPressed() {
        mainUtils.displayToastMessage(getString(R.string.backNotAllowedMessage));
        mainUtils.vibrate(vibrationEnabled);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { //inflates the menu
        // Added first, so the debug indicator sits before help and sync in the bar.
        checkForExtraMenuItems(menu);
        // The numeric ids are matched in onOptionsItemSelected: 2079 sync, 2080 help, 2081 debug
        // indicator.
        MenuItem helpButton = menu.add(Menu.NONE, 2080, Menu.NONE, R.string.helpText);
        helpButton.setIcon(mainUtils.getAttributeDrawable(R.attr.helpDrawable));
        templateSyncButton = menu.add(Menu.NONE, 2079, Menu.NONE, R.string.syncText);
        templateSyncButton.setIcon(mainUtils.getAttributeDrawable(R.attr.templateSyncDrawable));

        MenuItemCompat.setShowAsAction(templateSyncButton, MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(helpButton, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    private void checkForExtraMenuItems(Menu menu) {
        if (storage.getDebugModeEnabled()) {
            MenuItem debugModeIndicator = menu.add(Menu.NONE, 2081, Menu.NONE, R.string.debugModeEnabledText);
            debugModeIndicator.setIcon(mainUtils.getAttributeDrawable(R.attr.debugDrawable));
            MenuItemCompat.setShowAsAction(debugModeIndicator, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { //handles item selections
        mainUtils.hapticFeedback(vibrationEnabled, toolbar);
        // Sync and the tutorial are allowed only in activation mode. Any other item, such as the
        // debug indicator, just shows its title as a toast.
        if (item.getItemId() == 2079) {
            if (alertMode == 0) {
                startAlertTemplateSync();
            } else {
                mainUtils.vibrate(vibrationEnabled);
                mainUtils.displayToastMessage(getString(R.string.syncNotAllowedMessage));
            }
        } else if (item.getItemId() == 2080) {
            if (alertMode == 0) {
                // The first tutorial step targets the picker inside the bottom bar, so the bar is
                // shown first if it is hidden.
                if (bottomBar.getLayoutParams().height == 0) {bottomBarShow(true);}
                tutorialSequenceShowcase(new ViewTarget(templatePicker.getId(), this),
                        getString(R.string.templatePickerHelpTitle), getString(R.string.templatePickerHelpContent), 1);
            } else {
                mainUtils.vibrate(vibrationEnabled);
                mainUtils.displayToastMessage(getString(R.string.tutorialNotAllowedMessage));
            }
        } else {
            mainUtils.displayToastMessage(item.getTitle().toString());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * In deactivation mode this describes activeAlert, which may come from another device;
     * otherwise it describes the highlighted template. Nothing happens while input is locked.
     */
    @OnClick(R.id.alertInfoButton) public void onAlertInfoButtonClick() {
        mainUtils.hapticFeedback(vibrationEnabled, alertInfoButton);
        resetDeactivationProcess();
        if (alertButtonActive) {
            if (alertMode == 1) {
                createShowcase(R.id.alertInfoButton,
                        activeAlert.getName(),
                        getString(R.string.alertTemplateInfoText, activeAlert.getActivationTempSender(),
                        activeAlert.getActivationTempBody(), activeAlert.getDeactivationTempBody()));
            } else {
                // Looks the holder up again by the adapter position of the current selection, so
                // the data shown matches what is bound at that position now.
                TemplatePickerAdapter.MyViewHolder holder = (TemplatePickerAdapter.MyViewHolder) templatePicker
                        .findViewHolderForAdapterPosition(currentTemplateSelected.getAdapterPosition());
                createShowcase(R.id.alertInfoButton,
                        holder.templatePair.getName(),
                        getString(R.string.alertTemplateInfoText, holder.templatePair.getActivationTempSender(),
                        holder.templatePair.getActivationTempBody(), holder.templatePair.getDeactivationTempBody()));
            }
        }
    }

    /**
     * A manual check locks input until statusCheckFinished or a mode change unlocks it. The
     * "checking" text also serves as the marker statusCheckFinished looks for when a reply carries
     * no name.
     */
    @OnClick(R.id.alertStatusCheckButton) public void onAlertStatusCheckButtonClick() {
        mainUtils.hapticFeedback(vibrationEnabled, alertStatusCheckButton);
        resetDeactivationProcess();
        if (statusCheckEnabled) {
            if (alertButtonActive) {
                alertButtonActive = false;
                alertStatusView.setText(getString(R.string.checkingStatusText));
                createNewStatusCheck();
            }
        } else {
            mainUtils.vibrate(vibrationEnabled);
            mainUtils.displayToastMessage(getString(R.string.statusCheckDisabledText));
        }
    }

    /**
     * Passes one position back; selectTemplate wraps -1 to the last template.
     */
    @OnClick(R.id.templatePickerBackButton) public void templatePickerBackClick() {
        selectTemplate(currentTemplateSelected.getAdapterPosition() - 1, false);
    }

    /**
     * Passes one position forward; selectTemplate wraps the list size to 0.
     */
    @OnClick(R.id.templatePickerForwardButton) public void templatePickerForwardClick() {
        selectTemplate(currentTemplateSelected.getAdapterPosition() + 1, false);
    }

    @Override
    public void onItemClick(int position) {
        mainUtils.hapticFeedback(vibrationEnabled, templatePicker);
        onTemplatePicked(position, false);
    }

    @Override
    public void onItemLongClick(int position) {
        TemplatePickerAdapter.MyViewHolder holder = (TemplatePickerAdapter.MyViewHolder)
                templatePicker.findViewHolderForAdapterPosition(position);
        if (alertMode == 0) {
            createShowcase(R.id.templatePicker,
                    holder.templatePair.getActivationTempName(),
                    getString(R.string.alertTemplateInfoText, holder.templatePair.getActivationTempSender(),
                    holder.templatePair.getActivationTempBody(), holder.templatePair.getDeactivationTempBody()));
        } else {
            resetDeactivationProcess();
            createShowcase(R.id.templatePicker,
                    holder.templatePair.getDeactivationTempName(),
                    getString(R.string.alertTemplateInfoText, holder.templatePair.getDeactivationTempSender(),
                    holder.templatePair.getDeactivationTempBody(), holder.templatePair.getDeactivationTempBody()));
        }
    }

    /**
     * Moves the highlight from the old holder to the new one. override lets selections driven by
     * the code, such as matching a remote alert, bypass the input gate. If no holder is laid out
     * at that position, the selection stays as it was.
     */
    private void onTemplatePicked(int position, boolean override) {
        if (alertButtonActive || override) {
            resetDeactivationProcess();
            TemplatePickerAdapter.MyViewHolder holder = (TemplatePickerAdapter.MyViewHolder)
                    templatePicker.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                if (currentTemplateSelected != null) {
                    setTempItemBorderState(currentTemplateSelected, false);
                }
                currentTemplateSelected = holder;
                setTempItemBorderState(currentTemplateSelected, true);
            }
        }
    }

    /**
     * Wraps the edges, then scrolls. With 5 templates, -1 becomes 4 and 5 becomes 0. In portrait
     * it only scrolls and the snap scroll listener picks the centred item; in landscape it also
     * picks the item directly. An IllegalArgumentException from this path is caught and the
     * selection stays unchanged.
     */
    private void selectTemplate(int position, boolean override) {
        try {
            if (alertButtonActive || override) {
                mainUtils.hapticFeedback(vibrationEnabled, templatePicker);

                if (position == -1) { //wrap around to the last template
                    position = templatePairList.size() - 1;
                } else if (position == templatePairList.size()) {//wrap around to the first template
                    position = 0;
                }

                if (portraitMode) {
                    templatePicker.smoothScrollToPosition(position);
                } else {
                    templatePicker.smoothScrollToPosition(position);
                    onTemplatePicked(position, override);
                }
            }
        } catch (IllegalArgumentException e) {}
    }

    /**
     * Activation mode uses press-and-hold and deactivation mode uses taps; a locked button ignores
     * both. Returning true consumes every event so the move and up events keep arriving here.
     */
    @OnTouch(R.id.alertButton) public boolean onAlertButtonTouch(View v, MotionEvent event) {
        // Fullscreen is applied again on each touch.
        mainUtils.goFullscreen(getWindow());
        if (alertButtonActive && alertMode == 0) {
            alertButtonPress(v, event);
        } else if (alertButtonActive) {
            alertButtonTap(event);
        }
        return true;
    }

    /**
     * rect holds the button's bounds in parent coordinates, and the event coordinates are relative
     * to the button, so adding left and top puts both in the same space. Dragging a finger off the
     * button cancels the hold.
     */
    private void alertButtonPress(View v, MotionEvent event) {
        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: //when the button is first pressed
                longPressNotifier(true);
                // The delay equals the time left on the ring. If an earlier partial hold left
                // progress at 1200, the message fires after 1800 ms, when the forward animation,
                // which also lasts 3000 - 1200 ms, reaches the end.
                alertHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // On expiry input is locked and the "start" message is sent; onMessageSent
                        // decides what follows.
                        alertStatusView.setText(getString(R.string.activatingText));
                        alertButtonActive = false;
                        sendAlertMessage("start");
                    }
                }, alertCountdownNumber - alertProgressBar.getProgress());
                break;
            case MotionEvent.ACTION_MOVE: //when the finger moves while holding the button down
                if(!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    resetAlertButton();
                }
                break;
            // Any other action, such as the finger lifting, rewinds the ring over the time already
            // filled.
            default: //when the button is no longer being pressed
                resetAlertButton();
                break;
        }
    }

    /**
     * Each tap adds 1000 to the ring. From 0, the taps go 0 to 1000, then 1000 to 2000, and a tap
     * at 2000 fills it to 3000 and sends "stop".
     */
    private void alertButtonTap(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: //when the button is tapped
                // Clamps a negative value left by the decay steps back to 0 before counting.
                if (alertProgressBar.getProgress() < 0) {alertProgressBar.setProgress(0);}
                if (alertProgressBar.getProgress() == alertCountdownNumber - 1000) {
                    alertProgressBar.setProgress(alertProgressBar.getProgress() + 1000);
                    tapCountHandler.removeCallbacksAndMessages(null);
                    alertButtonActive = false;
                    alertStatusView.setText(getString(R.string.deactivatingText));
                    // Image state 2 marks a request in flight until onMessageSent answers.
                    setAlertButtonImageState(2);
                    sendAlertMessage("stop");
                } else {
                    alertProgressBar.setProgress(alertProgressBar.getProgress() + 1000);
                    tapCountHandler.removeCallbacksAndMessages(null);
                    // Decay: 3 s after the latest tap the ring drops by 1000, and 3 s later by
                    // another 1000; each new tap cancels both steps. For taps at 0 s and 1 s the
                    // ring reads 2000; without a third tap it falls to 1000 at 4 s and to 0 at 7
                    // s.
                    tapCountHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertProgressBar.setProgress(alertProgressBar.getProgress() - 1000);

                            tapCountHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    alertProgressBar.setProgress(alertProgressBar.getProgress() - 1000);
                                }
                            }, alertCountdownNumber);
                        }
                    }, alertCountdownNumber);
                }
                break;
        }
    }

    /**
     * Holding the toolbar for 1.5 s runs topBarPressRunner. Moving outside it or lifting the
     * finger removes the pending run.
     */
    @OnTouch(R.id.alertToolbar) public boolean onToolbarTouch(View v, MotionEvent event) {
        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: //when the button is first pressed
                topBarPressHandler.postDelayed(topBarPressRunner, 1500);
                break;
            case MotionEvent.ACTION_MOVE: //when the finger moves while holding the button down
                if(!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    topBarPressHandler.removeCallbacksAndMessages(null);
                }
                break;
            default: //when the button is no longer being pressed
                topBarPressHandler.removeCallbacksAndMessages(null);
                break;
        }
        return true;
    }

    /**
     * Called after every status reply, so each reply posts the next check 30 s later. When checks
     * are disabled only the icon changes.
     */
    private void startStatusCheck() {
        if (statusCheckEnabled) {
            statusCheckHandler.postDelayed(statusCheckRunner, 1000 * 30);
        } else {
            alertStatusCheckButton.setImageResource(R.drawable.status_check_disabled_white);
        }
    }

    /**
     * Removing pending posts first keeps a single check in flight. AlertStatusService reports back
     * to onAlertStatusRetrieved.
     */
    private void createNewStatusCheck() {
        statusCheckHandler.removeCallbacksAndMessages(null); //makes sure there is only one status check at a time
        startStatusCheckAnimation();
        new AlertStatusService(this, this).execute();
    }

    /**
     * A null result counts as a failure, the string "noActiveAlerts" means nothing is running, and
     * anything else is read as a JSONObject describing an active alert. Any exception, such as a
     * missing key or a failed cast, is also counted as a failure. In every case the next check is
     * posted at the end.
     */
    @Override
    public void onAlertStatusRetrieved(Object result) {
        try {
            if (result == null) {
                requestAttemptCheck("statusCheck");
                statusCheckFinished(null);
            } else if (result.toString().equals("noActiveAlerts")) { //if no active alerts are found
                alertDeactivatedFromAnotherDevice();
            } else {
                // Only in activation mode is the reply taken as an alert raised elsewhere; in
                // deactivation mode just the name shown is refreshed.
                if (alertMode == 0) {
                    AlertTemplatePair templatePair = null;
                    JSONObject jsonObject = (JSONObject) result;
                    if (jsonObject.has("templatePairName")) { //if the result contains a name for the templatePair
                        if (jsonObject.getString("templatePairName").length() > 0) {
                            templatePair = findActiveAlert(jsonObject.getString("templatePairName")); //try to find an alert pair that matches the server version
                        }
                    }
                    // When no local pair matches by name, a pair is built from the server fields:
                    // the title fills two slots and the three remaining slots get the "none
                    // specified" text.
                    if (templatePair == null) {
                        String title = jsonObject.get("title").toString();
                        String id = jsonObject.get("id").toString();
                        String sender = jsonObject.get("sender").toString();
                        String message = jsonObject.get("message").toString();
                        String noneSpecified = getString(R.string.noneSpecifiedText);
                        templatePair = new AlertTemplatePair(id, title, title, sender, message, noneSpecified, noneSpecified, noneSpecified); //create fake templatePair
                    }
                    activeAlert = templatePair;

                    // A built pair can still match a local template through its activation name.
                    int i = getIndexOfAlertPair(); //find the location of the original templatePair in the currently loaded templates
                    if (i != -1) {
                        // Hides the bottom bar only if it is fully shown.
                        if (bottomBar.getLayoutParams().height == bottomBarInitHeight) {bottomBarShow(false);} //hide the bottombar
                        // The 400 ms wait matches the bottom bar animation. override is true
                        // because input may be locked at this point, and activeAlert then switches
                        // to the list's own instance.
                        new Handler().postDelayed(new Runnable() { //wait for animation to finish before highlighting
                            @Override
                            public void run() {
                                selectTemplate(i, true);
                                activeAlert = templatePairList.get(i);
                            }
                        }, 400);
                    }
                    // Runs at once, before the delayed selection above.
                    alertActivatedFromAnotherDevice(activeAlert.getName());
                } else {
                    statusCheckFinished(activeAlert.getName());
                }
            }
        } catch (Exception e) {
            requestAttemptCheck("statusCheck");
            statusCheckFinished(null);
        }
        startStatusCheck();
    }

    /**
     * Two passes: first an exact pair-name match, then a match on activation template name; -1 if
     * neither matches. A pair built from the server fields can match only in the second pass.
     */
    private int getIndexOfAlertPair() {
        for (int i = 0; i < templatePairList.size(); i++) {
            if (templatePairList.get(i).getName().equals(activeAlert.getName())) {return i;} //find a perfect match first
        }
        for (int i = 0; i < templatePairList.size(); i++) {
            if (templatePairList.get(i).getActivationTempName().equals(activeAlert.getActivationTempName())) {return i;} //match the activation names if necessary
        }
        return -1;
    }

    /**
     * Returns the first pair with an equal name, or null.
     */
    private AlertTemplatePair findActiveAlert(String templateName) {
        for (AlertTemplatePair pairs : templatePairList) {
            if (pairs.getName().equals(templateName)) {return pairs;}
        }
        return null;
    }

    /**
     * An empty or null name is replaced by the generic "alert active" text.
     */
    private void alertActivatedFromAnotherDevice(String name) {
        if (name == null || name.length() == 0) {
            name = getString(R.string.alertActiveText);
        }
        startAlertEffects();
        enterDeactivationMode();
        // Written after enterDeactivationMode, which sets the selected template's name; the remote
        // alert's name takes its place.
        alertStatusView.setText(name);
        mainUtils.vibrate(vibrationEnabled);
        mainUtils.displayToastMessage(getString(R.string.alertActivatedFromAnotherDeviceMessage));
    }

    /**
     * In deactivation mode the alert was cleared elsewhere, so the panel returns to activation
     * mode; otherwise the check simply ends.
     */
    private void alertDeactivatedFromAnotherDevice() {
        if (alertMode == 1) {
            mainUtils.displayToastMessage(getString(R.string.alertDeactivatedFromAnotherDeviceMessage));
            mainUtils.vibrate(vibrationEnabled);
            enterActivationMode();
        } else {
            statusCheckFinished(null);
        }
    }

    /**
     * A given name is always written. Without one, only the "checking" text is replaced by the
     * default for the current mode, and any other text stays. Input is unlocked in all cases.
     */
    private void statusCheckFinished(String name) {
        if (name != null) {
            alertStatusView.setText(name);
        } else if (alertStatusView.getText().equals(getString(R.string.checkingStatusText))) { //default message when no response is found
            String defaultMessage = alertMode == 0 ? getString(R.string.noActiveAlarmText) : getString(R.string.alertActiveText);
            alertStatusView.setText(defaultMessage);
        }

        alertButtonActive = true;
    }

    /**
     * "stop" targets activeAlert, which may have come from another device; "start" targets the
     * highlighted template.
     */
    private void sendAlertMessage(String text) {
        if (text.equals("stop")) {
            new UrgentMessageService(this, this, text, activeAlert).execute();
        } else {
            new UrgentMessageService(this, this, text, currentTemplateSelected.templatePair).execute();
        }
    }

    @Override
    public void onMessageSent(String type, boolean messageSuccess) {
        if (!messageSuccess) {
            progressBarClearAnimations();
            requestAttemptCheck("urgentMessage");
        } else if (type.equals("start")) {
            activeAlert = currentTemplateSelected.templatePair;
            if (bottomBar.getLayoutParams().height == bottomBarInitHeight) {bottomBarShow(false);} //hide
            enterDeactivationMode();
        } else if (type.equals("stop")) {
            enterActivationMode();
        }
    }

    /**
     * Needs templateSyncButton, so it works only once the menu exists. Input stays locked until
     * onTemplatesRetrieved.
     */
    private void startAlertTemplateSync() {
        templateSyncButton.setActionView(new ProgressBar(this));
        alertButtonActive = false;
        new AlertTemplateService(this, this).execute();
    }

    @Override
    public void onTemplatesRetrieved(ArrayList<AlertTemplatePair> templates) {
        if (templates == null) { //if connection could not be established
            openErrorAlert(getString(R.string.templateRetrievalAlertTitle), getString(R.string.messageFailedAlertMessage));
        } else if (templates.size() > 0) { //if it was successful AND at least one template was found
            if (noTemplatesFoundDialog != null) {noTemplatesFoundDialog.dismiss();} //dismiss alert if it is open
            templatePairList.clear();
            templatePairList.addAll(templates);
            adapter.notifyDataSetChanged();
            // In landscape the layout listener is registered again so item 0 gets the highlight
            // after the new data is laid out.
            if (portraitMode) {
                templatePicker.scrollToPosition(0);
            } else {
                setOnTemplatePickerLayoutListener();
            }
            mainUtils.displayToastMessage(getString(R.string.templatesSyncedText));
        } else { //if only zero templates were found
            openNoTemplatesFoundAlert();
        }
        // Runs after all three outcomes, removing the spinner and unlocking input.
        alertButtonActive = true;
        templateSyncButton.setActionView(null);
    }

    /**
     * Starting from 3, the first failure leaves 2 and a toast shows 2, the second leaves 1, and
     * the third reaches 0 and opens the error dialog. In activation mode a failed urgent message
     * returns the panel to activation mode. In deactivation mode it unlocks input, restores the
     * active image and shows the activation template name.
     */
    private void requestAttemptCheck(String method) { // a method to create attempts for service connects
        if (alertMode == 0) {mainUtils.vibrate(vibrationEnabled);}
        requestAttempts--; //remove an attempt
        String message;
        switch (method) {
            case "urgentMessage":
                if (requestAttempts == 0) {
                    openErrorAlert(getString(R.string.messageFailedAlertTitle), getString(R.string.messageFailedAlertMessage));
                } else if (alertMode == 0) { //if it is supposed to be activating the alert
                    message = getString(R.string.messageFailedToastMessage, getString(R.string.activationText), requestAttempts);
                    mainUtils.displayToastMessage(message);
                    enterActivationMode();
                } else { //if it is supposed to be sending a shutoff message
                    message = getString(R.string.messageFailedToastMessage, getString(R.string.deactivationText), requestAttempts);
                    mainUtils.displayToastMessage(message);
                    alertButtonActive = true;
                    setAlertButtonImageState(1);
                    alertStatusView.setText(activeAlert.getActivationTempName());
                }
                break;
            default: //when it is supposed to be a status check
                if (requestAttempts == 0) {
                    openErrorAlert(getString(R.string.statusCheckAlertTitle), getString(R.string.statusCheckAlertMessage));
                } else {
                    message = getString(R.string.messageFailedToastMessage, getString(R.string.statusCheckText), requestAttempts);
                    mainUtils.displayToastMessage(message);
                }
        }

        requestAttemptHandler.removeCallbacksAndMessages(null); //keeps only one pending reset
        requestAttemptHandler.postDelayed(new Runnable() {
            public void run() {
                requestAttempts = 3;
            }
        }, 60000); //resets the number of attempts after a minute
    }

    /**
     * Called only from the error dialog's re-authenticate button; the result arrives in
     * onAuthenticationFinish.
     */
    private void startAuthentication() {
        new AuthenticationService(this, this).execute();
    }

    @Override
    public void onAuthenticationFinish(boolean authenticationSuccessful) {
        if (authenticationSuccessful) {
            if (requestFailedDialog != null) {requestFailedDialog.dismiss();}
            requestAttempts = 3;
            alertButtonActive = true;
            mainUtils.displayToastMessage(getString(R.string.reAuthenticatedText));

            if (alertMode == 1) {
                setAlertButtonImageState(1);
                startActiveAlertVibrator();
                startAlertEffects();
                alertProgressBar.setProgress(0);
            } else {
                alertStatusView.setText(getString(R.string.noActiveAlarmText));
            }
        } else {
            requestFailedDialog.setMessage(getString(R.string.reAuthenticationFailedMessage));
            mainUtils.vibrate(vibrationEnabled);
        }
    }

    /**
     * Built lazily and shown only if not already open. clearHandlers stops status checks and
     * effects while it is up. The message is reset because the retry button rewrites it.
     */
    private void openNoTemplatesFoundAlert() {
        if (noTemplatesFoundDialog == null) {
            createNoTemplatesFoundAlert();
        }
        if (!noTemplatesFoundDialog.isShowing()) {
            if (alertMode == 0) {mainUtils.vibrate(vibrationEnabled);}
            clearHandlers();
            noTemplatesFoundDialog.setMessage(getString(R.string.syncFailedAlertMessage));
            noTemplatesFoundDialog.show();
        }
    }

    /**
     * Built lazily. A second failure while the dialog is open changes nothing.
     */
    private void openErrorAlert(String title, String message) {
        if (requestFailedDialog == null) {
            createCriticalErrorAlert();
        }
        if (!requestFailedDialog.isShowing()) {
            if (alertMode == 0) {mainUtils.vibrate(vibrationEnabled);}
            clearHandlers();
            requestFailedDialog.setTitle(title);
            requestFailedDialog.setMessage(message);
            requestFailedDialog.show();
        }
    }

    /**
     * Resets the panel for a new alert: image, bottom bar, mode, input, colour, ring, status text
     * and effects.
     */
    private void enterActivationMode() {
        setAlertButtonImageState(0);
        if (bottomBar.getLayoutParams().height == 0) {bottomBarShow(true);}
        alertMode = 0;
        alertButtonActive = true;
        alertStatusLayout.setBackgroundColor(alertStatusBackgroundColor);
        progressBarClearAnimations();
        alertStatusView.setText(getString(R.string.noActiveAlarmText));
        stopAlertEffects();
    }

    /**
     * alertMode is set to 1 before the vibrator starts because the vibration loop exits at once
     * unless alertMode is 1. Callers may overwrite the status text this sets from the selected
     * template.
     */
    private void enterDeactivationMode() {
        if (currentTutorialShowcase != null) {currentTutorialShowcase.hide();}
        if (currentNormalShowcase != null) {currentNormalShowcase.hide();}
        setAlertButtonImageState(1);
        alertMode = 1;
        startActiveAlertVibrator();
        alertButtonActive = true;
        alertStatusLayout.setBackgroundColor(alertButtonColor);
        progressBarClearAnimations();
        startAlertEffects();
        alertStatusView.setText(currentTemplateSelected.templatePair.getName());
    }

    /**
     * rotation(-360) targets an absolute angle, so the end action resets it to 0; otherwise a
     * later check would have no turn left to animate.
     */
    private void startStatusCheckAnimation() {
        alertStatusCheckButton.animate()
                .rotation(-360)
                .setDuration(2000)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        alertStatusCheckButton.setRotation(0);
                    }
                }).start();
    }

    /**
     * start clears the stop flag that clearHandlers set. Every call makes a new thread, and older
     * ones leave their loop because the field no longer points to them.
     */
    private void startActiveAlertVibrator() {
        if (vibrationEnabled) {
            alertVibratorRunnable.start();
            alertVibratorThread = new Thread(alertVibratorRunnable);
            alertVibratorThread.start(); // vibrates in a loop on its own thread
        }
    }

    /**
     * Alpha runs from 1 to 0.55 in 700 ms and then reverses, without end, so one pulse lasts 1.4
     * s, matching the vibration cycle.
     */
    private void startAlertEffects() {
        if (alertBlinkAnim == null) {
            alertBlinkAnim = new AlphaAnimation(1, 0.55f);
            alertBlinkAnim.setDuration(700);
            alertBlinkAnim.setInterpolator(new LinearInterpolator());
            alertBlinkAnim.setRepeatCount(Animation.INFINITE);
            alertBlinkAnim.setRepeatMode(Animation.REVERSE);
        }
        alertButtonLayout.startAnimation(alertBlinkAnim);

        if (alertSoundEnabled) {
            // A player is made only when none exists, so repeated calls do not stack sounds. The
            // music stream is set to 65 % of its maximum: with a maximum of 15 that is (int) 9.75,
            // which is 9.
            if (alertSoundEffect == null) {
                setAlertVolume();
                alertSoundEffect = MediaPlayer.create(getApplicationContext(), R.raw.fire_alert);
                alertSoundEffect.setLooping(true);
                alertSoundEffect.start();
            }
        }
    }

    /**
     * Setting the player to null lets the next startAlertEffects create a fresh one; the blink is
     * cleared whatever the sound setting is.
     */
    private void stopAlertEffects() {
        if (alertSoundEnabled) {
            if (alertSoundEffect != null) {
                alertSoundEffect.stop();
                alertSoundEffect.release();
                alertSoundEffect = null;
            }
        }
        alertButtonLayout.clearAnimation();
    }

    /**
     * true runs forward from the current value to 3000 over the remaining milliseconds, keeping
     * the speed at one unit per ms: from 1200 it takes 1800 ms. false runs back to 0 over as many
     * ms as the current value. Neither runs while input is locked.
     */
    private void longPressNotifier(boolean longPress) {
        if (alertButtonActive) {
            if (alertProgressBar.getProgress() < 0) {alertProgressBar.setProgress(0);}
            if (longPress) {
                progressBarReverseAnim.cancel(); //cancel reverse animation

                progressBarAnim.setIntValues(alertProgressBar.getProgress(), alertCountdownNumber); //set animation values
                progressBarAnim.setDuration(alertCountdownNumber - alertProgressBar.getProgress()); //remaining time on the full progress bar
                progressBarAnim.start();
            } else {
                progressBarAnim.cancel(); //cancel regular animation

                progressBarReverseAnim.setIntValues(alertProgressBar.getProgress(), 0); //set animation values
                progressBarReverseAnim.setDuration(alertProgressBar.getProgress()); //amount of time it took to reach the current value
                progressBarReverseAnim.start();
            }
        }
    }

    /**
     * The target value is fixed at 3000; the duration is replaced before each start.
     */
    private void createProgressBarAnim() {
        progressBarAnim = ObjectAnimator.ofInt(alertProgressBar, "progress", alertCountdownNumber);
        progressBarAnim.setDuration(alertCountdownNumber - alertProgressBar.getProgress());
        progressBarAnim.setInterpolator(new LinearInterpolator());
    }

    /**
     * The target value is fixed at 0; the duration is replaced before each start.
     */
    private void createProgressBarReverseAnim() {
        progressBarReverseAnim = ObjectAnimator.ofInt(alertProgressBar, "progress", 0);
        progressBarReverseAnim.setDuration(alertProgressBar.getProgress());
        progressBarReverseAnim.setInterpolator(new LinearInterpolator());
    }

    /**
     * Both animators are cancelled before the value is set to 0 so a running one cannot overwrite
     * it.
     */
    private void progressBarClearAnimations(){
        progressBarAnim.cancel();
        progressBarReverseAnim.cancel();
        alertProgressBar.setProgress(0);
    }

    /**
     * Animates the bar height over 400 ms. Input locks and the swipe flag changes at once; input
     * comes back only on a frame whose value is 0, which the hide animation reaches at its end.
     */
    private void bottomBarShow(boolean show) {
        int start = show ? 0 : bottomBarInitHeight;
        int end = show ? bottomBarInitHeight : 0;
        alertButtonActive = false;
        swipeActionEnabled = show;

        ValueAnimator anim = ValueAnimator.ofInt(start, end);
        anim.setDuration(400);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if ((int) valueAnimator.getAnimatedValue() == 0) {alertButtonActive = true;}
                bottomBar.getLayoutParams().height = (int) valueAnimator.getAnimatedValue();
                bottomBar.requestLayout();
            }
        });
        anim.start();
    }

    /**
     * Not cancelable. The builder gets null listeners and the real ones are attached in onShow, so
     * button clicks run the code below instead of closing the dialog. Settings opens the PIN
     * screen without back navigation; re-authenticate shows a waiting message and leaves the
     * dialog open for onAuthenticationFinish.
     */
    private void createCriticalErrorAlert() {
            requestFailedDialog = new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage(null)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.reAuthenticateText), null)
                    .setNegativeButton(getString(R.string.settingsTitle), null)
                    .create();

            requestFailedDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button settingsButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    settingsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestFailedDialog.dismiss();
                            clearHandlers();
                            Intent intent = new Intent(AlertPanelActivity.this, PinCodeActivity.class);
                            intent.putExtra("allowBackButton", false);
                            startActivity(intent);
                        }
                    });

                    Button reAuthenticateButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    reAuthenticateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestFailedDialog.setMessage(getString(R.string.authenticatingTextWithoutLineBreak));
                            startAuthentication();
                        }
                    });
                }
            });
    }

    /**
     * Same pattern as the error dialog. Retry starts a sync while the dialog stays open: found
     * templates dismiss it in onTemplatesRetrieved, and an empty result leaves it in place because
     * it is already showing.
     */
    private void createNoTemplatesFoundAlert() {
        noTemplatesFoundDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.syncFailedAlertTitle))
                .setMessage(getString(R.string.syncFailedAlertMessage))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.reSyncText), null)
                .setNegativeButton(getString(R.string.settingsTitle), null)
                .create();

        noTemplatesFoundDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button settingsButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        noTemplatesFoundDialog.dismiss();
                        clearHandlers();
                        Intent intent = new Intent(AlertPanelActivity.this, PinCodeActivity.class);
                        intent.putExtra("allowBackButton", false);
                        startActivity(intent);
                    }
                });

                Button syncButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                syncButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        noTemplatesFoundDialog.setMessage(getString(R.string.retrievingTemplatesTextWithoutLineBreak));
                        startAlertTemplateSync();
                    }
                });
            }
        });
    }

    /**
     * Callers pass 0 when entering activation mode, 1 for an active alert and 2 while a stop
     * message is in flight.
     */
    private void setAlertButtonImageState(int state) {
        switch (state) {
            case 0: //alert is off
                alertButtonImage.setBackgroundResource(R.drawable.alert_on_white);
                break;
            case 1: //alert is on
                alertButtonImage.setBackgroundResource(R.drawable.alert_active_white);
                break;
            default: //alert is loading
                alertButtonImage.setBackgroundResource(R.drawable.alert_off_white);
                break;
        }
    }

    /**
     * Only in activation mode: removes the pending start and rewinds the ring.
     */
    private void resetAlertButton() {
        if (alertMode == 0) {
            alertHandler.removeCallbacksAndMessages(null); //remove planned run
            longPressNotifier(false);
        }
    }

    /**
     * Called on most interactions so stray taps do not carry over into a later attempt to
     * deactivate.
     */
    private void resetDeactivationProcess() {
        if (alertMode == 1) {
            tapCountHandler.removeCallbacksAndMessages(null);
            alertProgressBar.setProgress(0);
        }
    }

    /**
     * Blocks all other touches until its own click hides it; the instance is kept so rotation or
     * deactivation mode can hide it.
     */
    private void createShowcase(int id, String title, String message) {
        ViewTarget target = new ViewTarget(id, this);
        currentNormalShowcase = new ShowcaseView.Builder(this, true)
        .setTarget(target)
        .setContentTitle(title)
        .setContentText(message)
        .setStyle(R.style.DefaultShowcaseTheme)
        .blockAllTouches()
        .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainUtils.hapticFeedback(vibrationEnabled, templatePicker);
                currentNormalShowcase.hide();
            }
        })
        .build();
    }

    /**
     * Fullscreen is applied again whenever system UI visibility changes, for example when bars are
     * revealed.
     */
    private void createUiVisibilityEventListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        mainUtils.goFullscreen(getWindow());
                    }
                });
    }

    /**
     * Titles get a "(step/6)" suffix. setStyle is called twice and the later call wins: step 6
     * uses the done theme.
     */
    private void tutorialSequenceShowcase(Target target, String title, String message, int step) {
        currentTutorialShowcase = new ShowcaseView.Builder(this, true)
                .setTarget(target)
                .setContentTitle(title + " (" + step + "/6)")
                .setContentText(message)
                .setStyle(R.style.DefaultShowcaseTheme)
                .blockAllTouches()
                .setStyle(step != 6 ? R.style.TutorialShowcaseTheme : R.style.TutorialShowcaseDoneTheme)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainUtils.hapticFeedback(vibrationEnabled, view);
                        tutorialShowcaseOnClick();
                    }
                })
                .build();
    }

    /**
     * The menu opens step 1. Each click raises the spot, and spots 1 to 5 build steps 2 to 6. The
     * click on step 6 raises it to 6, which resets it to 0 without a new showcase.
     */
    private void tutorialShowcaseOnClick() {
        currentTutorialShowcase.hide();
        tutorialShowcaseSpot++;
        switch (tutorialShowcaseSpot) {
            case 1:
                tutorialSequenceShowcase(new ViewTarget(alertButton.getId(), this),
                        getString(R.string.alertButtonHelpTitle), getString(R.string.alertButtonHelpContent), 2);
                break;
            case 2:
                tutorialSequenceShowcase(new ViewTarget(alertInfoButton.getId(), this),
                        getString(R.string.infoButtonHelpTitle), getString(R.string.infoButtonHelpContent), 3);
                break;
            case 3:
                tutorialSequenceShowcase(new ViewTarget(alertStatusCheckButton.getId(), this),
                        getString(R.string.statusCheckButtonHelpTitle), getString(R.string.statusCheckButtonHelpContent), 4);
                break;
            case 4:
                tutorialSequenceShowcase(new ViewTarget(alertStatusView.getId(), this),
                        getString(R.string.statusViewHelpTitle), getString(R.string.statusViewHelpContent), 5);
                break;
            case 5:
                tutorialSequenceShowcase(new Target() {
                    @Override
                    public Point getPoint() {
                        // A fixed point 80 px left of the toolbar's right edge, at the toolbar's
                        // bottom edge.
                        return new Point(toolbar.getWidth() - 80, toolbar.getHeight());
                    }
                }, getString(R.string.syncButtonHelpTitle), getString(R.string.syncButtonHelpContent), 6);
                break;
            default:
                tutorialShowcaseSpot = 0;
        }
    }

    /**
     * alertMode is left unchanged, so onResume can start the effects again for a running alert.
     */
    private void clearHandlers() {
        alertHandler.removeCallbacksAndMessages(null); //stops delayed calls
        topBarPressHandler.removeCallbacksAndMessages(null);
        statusCheckHandler.removeCallbacksAndMessages(null);
        statusCheckRunner.stop();
        alertVibratorRunnable.stop();
        stopAlertEffects();
        requestAttemptHandler.removeCallbacksAndMessages(null);
        tapCountHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Read once in onCreate; later changes apply when the activity is created again.
     */
    private void retrievePrefs() {
        statusCheckEnabled = storage.getStatusCheckEnabled();
        vibrationEnabled = storage.getVibrationEnabled();
        alertSoundEnabled = storage.getSoundEffects();
    }

    private void retrieveAttributeColors() {
        toolbarColor = mainUtils.getAttributeColor(R.attr.toolbarBackgroundAttributeColor);
        alertButtonColor = mainUtils.getAttributeColor(R.attr.alertButtonAttributeColor);
        alertStatusBackgroundColor = mainUtils.getAttributeColor(R.attr.alertStatusBackgroundColor);
    }

    /**
     * Only landscape changes heights and colours; in portrait the snap centring marks the
     * selection instead.
     */
    private void setTempItemBorderState(TemplatePickerAdapter.MyViewHolder holder, boolean show) {
        if (!portraitMode) {
            ViewGroup.LayoutParams borderParams = holder.border.getLayoutParams();
            ViewGroup.LayoutParams buttonParams = holder.button.getLayoutParams();
            float templateHeight;
            float borderHeight;

            if (show) {
                holder.border.setBackgroundColor(mainUtils.getAttributeColor(R.attr.selectedAlertTypeAttributeColor));
                templateHeight = getResources().getDimension(R.dimen.templateItemSelectedHeight);
                borderHeight = getResources().getDimension(R.dimen.templateBorderSelectedHeight);
            } else {
                holder.border.setBackgroundColor(toolbarColor);
                templateHeight = getResources().getDimension(R.dimen.templateItemUnselectedHeight);
                borderHeight = getResources().getDimension(R.dimen.templateBorderUnselectedHeight);
            }
            borderParams.height = (int) borderHeight;
            buttonParams.height = (int) templateHeight;
            holder.border.setLayoutParams(borderParams);
            holder.button.setLayoutParams(buttonParams);
        }
    }

    /**
     * Positions with no laid-out holder return null and are skipped.
     */
    private void removeAllTemplateBorders() {
        for (int i = 0; i < templatePairList.size(); i++) {
            TemplatePickerAdapter.MyViewHolder holder = (TemplatePickerAdapter.MyViewHolder) templatePicker.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                setTempItemBorderState(holder, false);
            }
        }
    }

    private void setUpViews() {
        setExtraButtonsLayout();
        // The ring maximum is set before the animators are created from its current progress.
        alertProgressBar.setMax(alertCountdownNumber);

        setAlertProgressBarSize();
        setAlertButtonLayoutChangeListener();
        createUiVisibilityEventListener();
        createProgressBarAnim();
        createProgressBarReverseAnim();
        // The toolbar becomes the action bar here, which lets onCreateOptionsMenu add items to it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setUpTemplatePicker();
    }

    /**
     * Registered once and never removed, so the ring is sized again on every layout pass of the
     * button area.
     */
    private void setAlertButtonLayoutChangeListener() {
        ViewTreeObserver vto = alertButtonLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setAlertProgressBarSize();
            }
        });
    }

    /**
     * The side is the smaller of height and width. For 600 by 400 with 20 px margins, the ring
     * becomes 380 by 380 with 20 px on each side.
     */
    private void setAlertProgressBarSize() {
        int height = alertButtonLayout.getMeasuredHeight();
        int width = alertButtonLayout.getMeasuredWidth();

        if (height >= width) {
            height = width;
        }

        //refer to it as LinearLayout so that it is assumed that the layout does not change
        LinearLayout.LayoutParams circleParams = (LinearLayout.LayoutParams) alertProgressBar.getLayoutParams();
        int margins = (int) getResources().getDimension(R.dimen.progressBarMargins);
        circleParams.width = height - margins;
        circleParams.height = height - margins;
        circleParams.setMargins(margins,margins,margins,margins);
        alertProgressBar.setLayoutParams(circleParams);
    }

    private void setAlertVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.65), 0);
    }

    /**
     * Portrait stacks the two buttons with the gap below the info button and above the status
     * button; landscape puts them side by side with the gap between.
     */
    private void setExtraButtonsLayout() {
        if (portraitMode) {
            LinearLayout.LayoutParams buttonLayoutParams1 = (LinearLayout.LayoutParams) alertInfoButtonLayout.getLayoutParams();
            LinearLayout.LayoutParams buttonLayoutParams2 = (LinearLayout.LayoutParams) alertStatusCheckButtonLayout.getLayoutParams();
            alertExtraButtonsLayout.setOrientation(LinearLayout.VERTICAL);
            buttonLayoutParams1.setMargins(0,0,0,(int) getResources().getDimension(R.dimen.extraButtonMargin));
            alertInfoButtonLayout.setLayoutParams(buttonLayoutParams1);
            buttonLayoutParams2.setMargins(0,(int) getResources().getDimension(R.dimen.extraButtonMargin),0,0);
            alertStatusCheckButtonLayout.setLayoutParams(buttonLayoutParams2);
        } else {
            LinearLayout.LayoutParams buttonLayoutParams1 = (LinearLayout.LayoutParams) alertInfoButtonLayout.getLayoutParams();
            LinearLayout.LayoutParams buttonLayoutParams2 = (LinearLayout.LayoutParams) alertStatusCheckButtonLayout.getLayoutParams();
            alertExtraButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayoutParams1.setMargins(0,0,(int) getResources().getDimension(R.dimen.extraButtonMargin),0);
            alertInfoButtonLayout.setLayoutParams(buttonLayoutParams1);
            buttonLayoutParams2.setMargins((int) getResources().getDimension(R.dimen.extraButtonMargin),0,0,0);
            alertStatusCheckButtonLayout.setLayoutParams(buttonLayoutParams2);
        }
    }

    /**
     * The intent extra is read only when the list is empty, so after a sync or rotation the
     * current list is kept. The adapter is rebuilt for the current orientation.
     */
    private void setUpTemplatePicker() { //Loads data to the view
        if (templatePairList.size() == 0) {
            templatePairList = (ArrayList<AlertTemplatePair>) getIntent().getSerializableExtra("templates");
        }

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        adapter = new TemplatePickerAdapter(templatePairList, portraitMode);
        templatePicker.setLayoutManager(layoutManager);
        templatePicker.setAdapter(adapter);
        adapter.setOnClick(this);
        adapter.setOnLongClick(this);

        if (portraitMode) {
            setOnTemplateScrollListener(layoutManager);
        }
        setOnTemplatePickerLayoutListener();
        setOnMainLayoutSwipeListener();
    }

    /**
     * A previous snap helper may remain after rotation, and LinearSnapHelper refuses to attach
     * while an OnFlingListener is set, so that listener is cleared first.
     */
    private void setOnTemplateScrollListener(final RecyclerView.LayoutManager layoutManager) { //handles telling the template picker what to do in portrait mode
        final SnapHelper snapHelper = new LinearSnapHelper();

        templatePicker.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(templatePicker);

        templatePicker.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // On every scroll state change, the item nearest the centre becomes the selection.
                View centerView = snapHelper.findSnapView(layoutManager);
                if (centerView != null) {
                    int pos = layoutManager.getPosition(centerView);
                    onTemplatePicked(pos, false);
                }
            }
        });
    }

    /**
     * A one-shot listener: at the first layout after it is added it removes itself, clears every
     * border and highlights item 0.
     */
    private void setOnTemplatePickerLayoutListener() {
        templatePicker.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                templatePicker.removeOnLayoutChangeListener(this);
                removeAllTemplateBorders();
                TemplatePickerAdapter.MyViewHolder holder = (TemplatePickerAdapter.MyViewHolder) templatePicker.findViewHolderForAdapterPosition(0);

                if (holder != null) { //set a new border for element 0
                    setTempItemBorderState(holder, true);
                    currentTemplateSelected = holder;
                }
            }
        });
        adapter.notifyDataSetChanged(); //triggers a layout pass so the listener above runs
    }

    /**
     * Left and right swipes move the selection like the arrows, but only while the bottom bar is
     * shown. A swipe up shows the bar and a swipe down hides it.
     */
    private void setOnMainLayoutSwipeListener() {
        mainLayoutView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                if (swipeActionEnabled) {
                    mainUtils.hapticFeedback(vibrationEnabled, templatePicker);
                    selectTemplate(currentTemplateSelected.getAdapterPosition() - 1, false);
                }
            }

            @Override
            public void onSwipeLeft() {
                if (swipeActionEnabled) {
                    mainUtils.hapticFeedback(vibrationEnabled, templatePicker);
                    selectTemplate(currentTemplateSelected.getAdapterPosition() + 1, false);
                }
            }

            @Override
            public void onSwipeBottom() {
                if (bottomBar.getLayoutParams().height == bottomBarInitHeight) {bottomBarShow(false);}
            }

            @Override
            public void onSwipeTop() {
                if (bottomBar.getLayoutParams().height == 0) {bottomBarShow(true);}
            }
        });
    }
}
