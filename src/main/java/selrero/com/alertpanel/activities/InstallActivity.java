/*
 * Runs first-time setup from a six-character installation code. Typing the sixth character starts
 * a chain of background services that report back through the three delegate callbacks: the code
 * is verified, the returned settings are stored, the device is authenticated and the alert
 * templates are fetched, after which AlertPanelActivity opens with those templates. While the
 * chain runs the input shows progress text, the logo spins, and the keyboard and toolbar menu are
 * hidden; a failed step restores input, resets stored preferences and shows the reason as the
 * input's hint. The toolbar menu switches language, opens settings after a confirmation, or shows
 * a help overlay.
 */
package selrero.com.alertpanel.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import java.util.ArrayList;

import org.json.JSONObject;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.exceptionhandlers.MainExceptionHandler;
import selrero.com.alertpanel.models.AlertTemplatePair;
import selrero.com.alertpanel.network.AlertTemplateService;
import selrero.com.alertpanel.network.AuthenticationService;
import selrero.com.alertpanel.network.InstallCodeVerificationService;
import selrero.com.alertpanel.storage.StorageService;
import selrero.com.alertpanel.utilities.MainUtils;

// The installation menu
public class InstallActivity extends AppCompatActivity implements InstallCodeVerificationService.TaskDelegate,
        AuthenticationService.TaskDelegate, AlertTemplateService.TaskDelegate {

    // Installation code input
    @BindView(R.id.installCodeInput) EditText installCodeInput;

    // Should the installation animation be rotating?
    private boolean installAnim = false;

    // Various variables
    private Menu toolbarMenu;
    private StorageService storage;
    private MainUtils mainUtils;

    // Logo image (used for animations)
    @BindView(R.id.installMenuLogo) ImageView installMenuLogo;

    // Main toolbar
    @BindView(R.id.installToolbar) Toolbar toolbar;

    // Currently displayed help
    private ShowcaseView currentNormalShowcase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed first so exceptions thrown during the rest of setup, on any thread without its
        // own handler, reach MainExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new MainExceptionHandler(this));
        storage = new StorageService(this);
        mainUtils = new MainUtils(this);
        mainUtils.lockOrientation(this);
        mainUtils.setApplicationLanguage(storage.getLanguage());
        // The theme must be set before super.onCreate and setContentView so the inflated layout
        // uses it.
        setTheme(storage.getTheme());
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens even if the code input takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setTitle(getString(R.string.installTitle));
        setContentView(R.layout.activity_install);

        // Bind views
        ButterKnife.bind(this);

        // Initialize toolbar
        setUpToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done on every resume, not once in onCreate, so the status bar is hidden again whenever
        // the activity returns to the foreground.
        mainUtils.hideStatusBar(getWindow());
    }

    @Override
    public void onBackPressed() {
        // Show error message but prevent application from closing
        mainUtils.vibrate(true);
        mainUtils.displayToastMessage(getString(R.string.backNotAllowedMessage));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        toolbarMenu = menu;
        getMenuInflater().inflate(R.menu.install_more_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection from main toolbar
        switch (item.getItemId()) {
            case R.id.languageEnglish:
                storage.setLanguage("en");
                // recreate runs onCreate again, where the newly stored language is applied before
                // the layout is inflated.
                recreate();
                return true;
            case R.id.languageFinnish:
                storage.setLanguage("fi");
                recreate();
                return true;
            case R.id.languageNorwegian:
                storage.setLanguage("no");
                recreate();
                return true;
            case R.id.moreAdvanced:
                enterAdvancedMode();
                return true;
            case R.id.moreHelp:
                openHelpDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Warn the user when they try to enter advanced mode, where they can change application's settings
    private void enterAdvancedMode() {
        // The dialog cannot be dismissed by back or an outside touch; only Yes enables advanced
        // mode and opens SettingsActivity.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.enterAdvancedTitle))
                .setMessage(getString(R.string.enterAdvancedContent))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yesText), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        storage.setAdvancedModeEnabled(true);
                        Intent intent = new Intent(InstallActivity.this, SettingsActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.noText), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void openHelpDialog() {
        Target helpTarget = new Target() {
            @Override
            public Point getPoint() {
                // The point is 80 pixels left of the toolbar's right edge, on its bottom edge; for
                // a toolbar 1080 wide and 168 high it is (1000, 168).
                return new Point(toolbar.getWidth() - 80, toolbar.getHeight());
            }
        };
        createShowcase(helpTarget, getString(R.string.installHelpTitle), getString(R.string.installHelpContent));
    }

    // When user enters something in to installation code input
    @OnTextChanged(R.id.installCodeInput) public void onInstallCodeInput() {
        // Fires on every change, including the status texts that install and the later callbacks
        // write into this same field.
        String inputText = installCodeInput.getText().toString();
        if (inputText.length() == 6) {
            // installAnim stays true from install until a failure, so a six-character status text
            // written mid-chain cannot start a second install.
            if (!installAnim) {
                install(inputText);
            }
        }
    }

    @OnEditorAction(R.id.installCodeInput)
    public boolean onDoneClick() {
        // The keyboard action never submits anything: the text is cleared so the invalid-length
        // hint shows, and returning true consumes the action.
        installCodeInput.setHint(getString(R.string.invalidInstallCodeLength));
        installCodeInput.setText("");
        mainUtils.vibrate(true);
        return true;
    }

    private void setUpToolbar() {
        toolbar.setTitleTextColor(mainUtils.getAttributeColor(R.attr.toolbarTextAttributeColor));
        setSupportActionBar(toolbar);
    }

    private void createShowcase(Target target, String title, String content) {
        // blockAllTouches keeps the screen underneath inert while the overlay shows; the reference
        // is stored so the click listener can hide this overlay.
        currentNormalShowcase = new ShowcaseView.Builder(this, true)
                .setTarget(target)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(R.style.DefaultShowcaseTheme)
                .blockAllTouches()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainUtils.hapticFeedback(true, toolbar);
                        currentNormalShowcase.hide();
                    }
                })
                .build();
    }

    // This method is called when user puts in a potential installation code
    private void install(String installCode) {
        // Set before the input text changes below, so the text watcher's guard is already active.
        installAnim = true;
        // Posted with a 1 ms delay rather than called directly, so the animation starts on a later
        // pass of the message loop.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startLogoAnim();
            }
        }, 1);
        disableUserInteraction();
        installCodeInput.setText(getString(R.string.verifyingText));
        // The service reports to onInstallCodeVerified; this activity acts as both context and
        // delegate.
        new InstallCodeVerificationService(this, this, installCode).execute();
    }

    // Prevent user from doing anything while the application is installing on to the device
    private void disableUserInteraction() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(installCodeInput.getWindowToken(), 0);
        // Plain text input lets the status messages appear readable instead of masked like the
        // numeric password input restored later.
        installCodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        installCodeInput.setFocusable(false);
        // Menu items are hidden so language or advanced mode cannot be chosen while the chain
        // runs.
        for (int i = 0; i < toolbarMenu.size(); i++) {
            toolbarMenu.getItem(i).setVisible(false);
        }
    }

    // Allow user to continue using the installation menu
    private void enableUserInteraction() {
        installCodeInput.setText("");
        installCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(installCodeInput, InputMethodManager.SHOW_IMPLICIT);
        installCodeInput.setFocusable(true);
        installCodeInput.setFocusableInTouchMode(true);
        installCodeInput.requestFocus();
        for (int i = 0; i < toolbarMenu.size(); i++) {
            toolbarMenu.getItem(i).setVisible(true);
        }
    }

    // This method displays a spinning animation during the installation process
    private void startLogoAnim() {
        // Each call turns the logo one full turn counterclockwise in one second, resets rotation
        // to 0 and calls itself again while installAnim holds; after installationFailed clears it,
        // the current turn finishes and the loop stops.
        installMenuLogo.animate()
                .rotation(-360f)
                .setDuration(1000)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        installMenuLogo.setRotation(0);
                        if (installAnim) {
                            startLogoAnim();
                        }
                    }
                })
                .start();
    }

    // If installation fails for whatever reason
    private void installationFailed() {
        installAnim = false;
        enableUserInteraction();
        mainUtils.vibrate(true);
        // Runs on every failed step, including those after setInstallPrefs has already stored
        // settings.
        storage.resetPreferences();
    }

    // Once the installation code has been verified
    @Override
    public void onInstallCodeVerified(JSONObject verificationResult) {
        // If installation code didn't work
        if (verificationResult.length() == 0) {
            installationFailed();
            installCodeInput.setHint(getString(R.string.invalidInstallCodeAfterRequest));
        } else {
            installCodeInput.setText(getString(R.string.installingText));

            // Set Preferences

            if (setInstallPrefs(verificationResult)) {
                installCodeInput.setText(getString(R.string.installAuthenticatingText));
                new AuthenticationService(this, this).execute();
            } else {
                installationFailed();
                installCodeInput.setHint(getString(R.string.installationFailedText));
            }
        }
    }

    // Set application's preferences
    private boolean setInstallPrefs(JSONObject verificationResult) {
        try {
            // properties is re-parsed from its string form, so it may arrive either as a nested
            // object or as a JSON string.
            JSONObject properties = new JSONObject(verificationResult.get("properties").toString());

            // Every key except soundEffects is required; a missing one makes get throw, and the
            // method returns false.
            storage.setInstallPrefs(
                    properties.get("facilityId").toString(),
                    verificationResult.get("clientToken").toString(),
                    properties.get("pinCode").toString(),
                    properties.get("language").toString(),
                    properties.get("theme").toString(),
                    Boolean.valueOf(properties.get("statusCheck").toString()),
                    Boolean.valueOf(properties.get("vibrations").toString()),
                    properties.has("soundEffects") ? Boolean.valueOf(properties.get("soundEffects").toString()) : true);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Once application has been authenticated
    @Override
    public void onAuthenticationFinish(boolean success) {
        if (success) {
            installCodeInput.setText(getString(R.string.installRetrievingTemplatesText));
            new AlertTemplateService(this, this).execute();
        } else {
            installationFailed();
            installCodeInput.setHint(getString(R.string.authenticationFailedMessage));
        }
    }

    // Once alert templates have been retrieved
    @Override
    public void onTemplatesRetrieved(final ArrayList<AlertTemplatePair> templates) {
        // null and an empty list both fail with the same hint; only a non-empty list continues.
        if (templates == null) {
            installationFailed();
            installCodeInput.setHint(getString(R.string.noTemplatesMessage));
        } else if (templates.size() > 0) {
            installCodeInput.setText(getString(R.string.installLaunchingText));
            // After one second with the launch text shown, the first-boot and help flags are
            // cleared and the templates go to AlertPanelActivity as the "templates" extra;
            // installAnim stays true, so the logo keeps spinning and input stays blocked until
            // then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    storage.setFirstBoot(false);
                    storage.setDisplayHelpDialog(false);
                    Intent intent = new Intent(InstallActivity.this, AlertPanelActivity.class);
                    intent.putExtra("templates", templates);
                    startActivity(intent);
                }
            }, 1000);
        } else {
            installationFailed();
            installCodeInput.setHint(getString(R.string.noTemplatesMessage));
        }
    }
}
