/*
 * Runs the settings screen, which appears both on first install and on later visits. It is built
 * from a preferences XML plus a toolbar and a done button. Finishing setup needs a four-character
 * PIN and then chains two asynchronous services through the delegate callbacks: authentication
 * first, then template retrieval. One progress dialog stays up across both steps, and the
 * templates go to AlertPanelActivity on success. Preference listeners validate the PIN, rebuild
 * the theme list when the facility id changes, and recreate the activity for theme or language
 * changes. Long-pressing a list row shows a help overlay chosen by the row's position.
 */
package selrero.com.alertpanel.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import de.cketti.library.changelog.ChangeLog;

import java.util.ArrayList;
import java.util.Arrays;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.exceptionhandlers.MainExceptionHandler;
import selrero.com.alertpanel.models.AlertTemplatePair;
import selrero.com.alertpanel.network.AlertTemplateService;
import selrero.com.alertpanel.network.AuthenticationService;
import selrero.com.alertpanel.storage.StorageService;
import selrero.com.alertpanel.utilities.MainUtils;

/**
 * Implements both service delegates so that each async task reports back here, and the second task
 * is started from the first one's callback.
 */
public class SettingsActivity extends PreferenceActivity implements AuthenticationService.TaskDelegate, AlertTemplateService.TaskDelegate {
    @BindView(R.id.settingsToolbar)
    Toolbar toolbar;
    /**
     * Created on each done-button press and shared by both callbacks. It is cancelled on any
     * failure and dismissed only when templates arrive.
     */
    private ProgressDialog loadingDialog;
    private MainUtils mainUtils;
    private StorageService storage;
    /**
     * Holds the most recent overlay so its own click listener can hide it. A new overlay replaces
     * the reference.
     */
    private ShowcaseView currentShowcase;
    /**
     * Read once in onCreate, so a change made on this screen only takes effect after the next
     * recreate.
     */
    private boolean vibrationEnabled = true;
    /**
     * Created lazily by getDelegate and then reused.
     */
    private AppCompatDelegate mDelegate;
    private CustomThemeChangelog changeLog;
    /**
     * Mirrors the stored advanced flag and decides which position table a long press uses.
     */
    private boolean advancedMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before anything else so that failures later in onCreate also reach the
        // handler. It is process-wide for threads that have no handler of their own.
        Thread.setDefaultUncaughtExceptionHandler(new MainExceptionHandler(this));
        storage = new StorageService(this);
        vibrationEnabled = storage.getVibrationEnabled();
        mainUtils = new MainUtils(this);
        mainUtils.lockOrientation(this);
        // Language is applied before super.onCreate and before any layout is inflated, so strings
        // resolve in the stored language.
        mainUtils.setApplicationLanguage(storage.getLanguage());

        super.onCreate(savedInstanceState);

        createChangelog();

        // The theme must be set before setContentView so that the layout is inflated with it.
        setTheme(storage.getTheme());
        setContentView(R.layout.activity_settings);

        ButterKnife.bind(this);

        // Needs the bound toolbar, so it runs after ButterKnife.bind.
        setUp();
        // Cleared only after setUp has picked the toolbar title, which reads it.
        storage.setFirstBoot(false);

        // Builds the changelog again after the stored theme and layout are in place, so the
        // colours are read under that theme. This instance replaces the one made earlier.
        createChangelog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applied on every resume because returning to the activity can bring the status bar
        // back.
        mainUtils.hideStatusBar(getWindow());
    }

    @Override
    public void onBackPressed() {
        // Back is blocked entirely; the user can leave only through the done button.
        mainUtils.vibrate(vibrationEnabled);
        mainUtils.displayToastMessage(getString(R.string.backNotAllowedMessage));
    }

    @OnClick(R.id.doneButton)
    public void doneButtonClick(View view) {
        // Checks only the length of the stored PIN: for example "1234" passes, while "123" or an
        // empty PIN shows the invalid-PIN toast.
        if (storage.getPinCode().length() == 4) {
            mainUtils.hapticFeedback(vibrationEnabled, view);
            loadingDialog = new ProgressDialog(this);
            // Not cancelable, so the user cannot interrupt the authentication and template chain
            // midway.
            loadingDialog.setCancelable(false);
            loadingDialog.setTitle(getString(R.string.finishingSetupText));
            loadingDialog.setMessage(getString(R.string.authenticatingTextWithoutLineBreak));
            loadingDialog.show();

            // Continues in onAuthenticationFinish.
            new AuthenticationService(this, this).execute();
        } else {
            mainUtils.vibrate(vibrationEnabled);
            mainUtils.displayToastMessage(getString(R.string.invalidPinMessage));
        }
    }

    @Override
    public void onAuthenticationFinish(boolean success) {
        if (success) {
            // The same dialog is reused; only its message changes for the second step, whose
            // result arrives in onTemplatesRetrieved.
            loadingDialog.setMessage(getString(R.string.retrievingTemplatesTextWithoutLineBreak));
            new AlertTemplateService(this, this).execute();
        } else {
            loadingDialog.cancel();
            mainUtils.vibrate(vibrationEnabled);
            mainUtils.displayToastMessage(getString(R.string.authenticationFailedMessage));
        }
    }

    @Override
    public void onTemplatesRetrieved(ArrayList<AlertTemplatePair> result) {
        // A null result and an empty list are handled the same way: the dialog is cancelled and
        // the same toast is shown.
        if (result == null) {
            loadingDialog.cancel();
            mainUtils.displayToastMessage(getString(R.string.noTemplatesMessage));
        } else if (result.size() > 0) {
            Intent intent = new Intent(this, AlertPanelActivity.class);
            // The list travels as the "templates" extra, so the receiving activity must read it
            // under that key.
            intent.putExtra("templates", result);
            loadingDialog.dismiss();
            startActivity(intent);
        } else {
            loadingDialog.cancel();
            mainUtils.displayToastMessage(getString(R.string.noTemplatesMessage));
        }
    }

    /**
     * Private helper that only shares its name with the AppCompat method. The title depends on the
     * first-boot flag, which onCreate clears only after setUp.
     */
    private void setSupportActionBar(@Nullable Toolbar toolbar) {
        if (toolbar != null) {
            if (storage.getFirstBoot()) {
                toolbar.setTitle(getString(R.string.installTitle));
            } else {
                toolbar.setTitle(getString(R.string.settingsTitle));
            }
        }

        // Runs even when toolbar is null, handing null to the delegate.
        getDelegate().setSupportActionBar(toolbar);
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // The null callback means the delegate reports nothing back to this activity.
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    private void createShowcase(String title, String text) {
        // The point is computed when the overlay asks for it, so toolbar.getHeight() reflects the
        // laid-out toolbar. For example, a 56-pixel-tall toolbar gives a point at (80, 56).
        Target target = new Target() {
            @Override
            public Point getPoint() {
                return new Point(80, toolbar.getHeight());
            }
        };

        // Every call builds a new overlay that blocks all touches until the user clicks it.
        currentShowcase = new ShowcaseView.Builder(this, true)
                .setTarget(target)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(R.style.DefaultShowcaseTheme)
                .blockAllTouches()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainUtils.hapticFeedback(vibrationEnabled, toolbar);
                        // Hides whichever overlay currentShowcase holds at click time.
                        currentShowcase.hide();
                    }
                })
                .build();
    }

    private void createChangelog() {
        // Converts the ARGB colour to CSS hex by dropping the alpha byte. For example, 0xFF212121
        // becomes "ff212121", then "212121", then "#212121". This assumes the hex string has eight
        // digits, which requires a nonzero upper alpha nibble.
        String textColor = "#" + Integer.toHexString(mainUtils.getAttributeColor(R.attr.mainTextAttributeColor)).substring(2);
        String backgroundColor = "#" + Integer.toHexString(mainUtils.getAttributeColor(R.attr.dialogBackgroundColor)).substring(2);

        changeLog = new CustomThemeChangelog(this, storage.getTheme(), textColor, backgroundColor);
    }

    private void setUp() {
        // The flag is cleared right after the overlay is shown, so the first-boot overlay appears
        // only once unless the flag is set again.
        if (storage.getDisplayHelpDialog()) {
            createShowcase(getString(R.string.showcaseFirstBootTitle), getString(R.string.showcaseFirstBootContent));
            storage.setDisplayHelpDialog(false);
        }

        toolbar.setTitleTextColor(mainUtils.getAttributeColor(R.attr.toolbarTextAttributeColor));
        setSupportActionBar(toolbar);

        // Must run before addPrefChangeListeners, which looks up these preferences with
        // findPreference.
        addPreferencesFromResource(R.xml.preferences);

        // Listeners are attached before the advanced category may be removed, while the whole
        // loaded XML tree can still be found.
        addPrefChangeListeners();
        addPrefsLongPressListener();

        advancedMode = storage.getAdvancedModeEnabled();

        // Removing the category shifts the list positions of every later row, which is why
        // createHelpShowcase and createHelpShowcaseWithAdvanced use different numbers.
        if (!advancedMode) {
            PreferenceCategory advanced = (PreferenceCategory) findPreference("pref_key_advanced_settings");
            getPreferenceScreen().removePreference(advanced);
        }
    }

    private void addPrefsLongPressListener() {
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // advancedMode is read at press time, so the correct table follows whatever setUp
                // decided.
                if (advancedMode) {
                    createHelpShowcaseWithAdvanced(position);
                } else {
                    createHelpShowcase(position);
                }

                // Returning true consumes the long press, even for positions that show nothing.
                return true;
            }
        });
    }

    /**
     * Maps list positions to help overlays for the layout without the advanced category. Positions
     * not listed, such as 0, 2 or 11, show nothing.
     */
    private void createHelpShowcase(int position) {
        switch (position) {
            case 1:
                createShowcase(getString(R.string.pref_title_language), getString(R.string.pref_help_text_language));
                break;
            case 3:
                createShowcase(getString(R.string.pref_title_theme), getString(R.string.pref_help_text_theme));
                break;
            case 5:
                createShowcase(getString(R.string.pref_title_pin_code), getString(R.string.pref_help_text_pin_code));
                break;
            case 7:
                createShowcase(getString(R.string.pref_title_status_check_enabled), getString(R.string.pref_help_text_status_check_enabled));
                break;
            case 8:
                createShowcase(getString(R.string.pref_title_vibration_enabled), getString(R.string.pref_help_text_vibration_enabled));
                break;
            case 9:
                createShowcase(getString(R.string.pref_title_sound_effects), getString(R.string.pref_help_text_sound_effects));
                break;
            case 10:
                createShowcase(getString(R.string.pref_title_debug_mode_enabled), getString(R.string.pref_help_text_debug_mode_enabled));
                break;
            case 12:
                createShowcase(getString(R.string.pref_title_device_info), getString(R.string.pref_help_text_device_info));
                break;
            case 13:
                createShowcase(getString(R.string.pref_title_changelog), getString(R.string.pref_help_text_changelog));
                break;
            case 14:
                createShowcase(getString(R.string.pref_title_libraries), getString(R.string.pref_help_text_libraries));
                break;
            case 16:
                createShowcase(getString(R.string.pref_title_reset_application), getString(R.string.pref_help_text_reset_application));
                break;
            case 18:
                createShowcase(getString(R.string.pref_title_display_help_dialog), getString(R.string.pref_help_text_display_help_dialog));
                break;
        }
    }

    /**
     * Same mapping with the advanced rows present. Positions 7 to 10 cover facility id, client
     * token, CD and custom host, and every later row moves down by five: status check goes from 7
     * to 12 and the help-dialog row from 18 to 23.
     */
    private void createHelpShowcaseWithAdvanced(int position) {
        switch (position) {
            case 1:
                createShowcase(getString(R.string.pref_title_language), getString(R.string.pref_help_text_language));
                break;
            case 3:
                createShowcase(getString(R.string.pref_title_theme), getString(R.string.pref_help_text_theme));
                break;
            case 5:
                createShowcase(getString(R.string.pref_title_pin_code), getString(R.string.pref_help_text_pin_code));
                break;
            case 7:
                createShowcase(getString(R.string.pref_title_facility_id), getString(R.string.pref_help_text_facility_id));
                break;
            case 8:
                createShowcase(getString(R.string.pref_title_client_token), getString(R.string.pref_help_text_client_token));
                break;
            case 9:
                createShowcase(getString(R.string.pref_title_cd_enabled), getString(R.string.pref_help_text_cd_enabled));
                break;
            case 10:
                createShowcase(getString(R.string.pref_title_custom_host), getString(R.string.pref_help_text_custom_host));
                break;
            case 12:
                createShowcase(getString(R.string.pref_title_status_check_enabled), getString(R.string.pref_help_text_status_check_enabled));
                break;
            case 13:
                createShowcase(getString(R.string.pref_title_vibration_enabled), getString(R.string.pref_help_text_vibration_enabled));
                break;
            case 14:
                createShowcase(getString(R.string.pref_title_sound_effects), getString(R.string.pref_help_text_sound_effects));
                break;
            case 15:
                createShowcase(getString(R.string.pref_title_debug_mode_enabled), getString(R.string.pref_help_text_debug_mode_enabled));
                break;
            case 17:
                createShowcase(getString(R.string.pref_title_device_info), getString(R.string.pref_help_text_device_info));
                break;
            case 18:
                createShowcase(getString(R.string.pref_title_changelog), getString(R.string.pref_help_text_changelog));
                break;
            case 19:
                createShowcase(getString(R.string.pref_title_libraries), getString(R.string.pref_help_text_libraries));
                break;
            case 21:
                createShowcase(getString(R.string.pref_title_reset_application), getString(R.string.pref_help_text_reset_application));
                break;
            case 23:
                createShowcase(getString(R.string.pref_title_display_help_dialog), getString(R.string.pref_help_text_display_help_dialog));
                break;
        }
    }

    private void addPrefChangeListeners() {
        EditTextPreference pinCodePref = (EditTextPreference) findPreference(getString(R.string.pref_key_pin_code));
        pinCodePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false stops the preference from storing the value, so a PIN such as
                // "12345" is rejected and the old one is kept.
                if (newValue.toString().length() != 4) {
                    mainUtils.vibrate(vibrationEnabled);
                    mainUtils.displayToastMessage(getString(R.string.invalidPinMessage));
                    return false;
                } else {
                    return true;
                }
            }
        });

        EditTextPreference facilityIdPref = (EditTextPreference) findPreference(getString(R.string.pref_key_facility_id));
        facilityIdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Uses the new value directly because this runs before it is stored, so the theme
                // list is rebuilt to match.
                checkForExtraThemes(newValue.toString(), (ListPreference) findPreference(getString(R.string.pref_key_theme)));
                return true;
            }
        });

        ListPreference themePref = (ListPreference) findPreference(getString(R.string.pref_key_theme));
        // Sets the theme choices once from the stored facility id, so the extra theme is offered
        // from the start when it applies.
        checkForExtraThemes(storage.getFacilityId(), themePref);
        themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The activity is recreated so that onCreate applies the theme from storage again.
                recreate();
                return true;
            }
        });

        ListPreference languagePref = (ListPreference) findPreference(getString(R.string.pref_key_language));
        languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                recreate();
                return true;
            }
        });

        // Replays the same overlay that is shown on first boot.
        final Preference helpDialogPref = findPreference(getString(R.string.pref_key_display_help_dialog));
        helpDialogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                createShowcase(getString(R.string.showcaseFirstBootTitle), getString(R.string.showcaseFirstBootContent));
                return true;
            }
        });

        final Preference changelogPref = findPreference(getString(R.string.pref_key_changelog));
        changelogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Uses the changelog instance built in onCreate with the current theme colours.
                changeLog.getFullLogDialog().show();
                return true;
            }
        });

        final Preference infoPref = findPreference(getString(R.string.pref_key_device_info));
        infoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String manufacturer = Build.BRAND;
                // Capitalises only the first letter of the brand, so "samsung" with model
                // "SM-G950F" becomes "Samsung SM-G950F". substring(0, 1) expects a non-empty
                // BRAND.
                String model = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + Build.MODEL;
                String androidAPILevel = String.valueOf(Build.VERSION.SDK_INT);
                String version = getString(R.string.versionName);

                // Arguments are passed to the format string in this order: API level, model,
                // version name.
                createShowcase(getString(R.string.pref_title_device_info), getString(R.string.deviceInfoText, androidAPILevel, model, version));
                return true;
            }
        });

        // Captured because inside the listener, "this" refers to the listener rather than the
        // activity.
        final Context context = this;
        Preference libraryPref = findPreference(getString(R.string.pref_key_libraries));
        libraryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(context)
                        .setMessage(getString(R.string.thirdPartyLibraries))
                        .setTitle(getString(R.string.pref_title_libraries))
                        .setNegativeButton(R.string.closeShowcaseButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
                return true;
            }
        });

        final Preference resetAppPreference = findPreference(getString(R.string.pref_key_reset_application));
        resetAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                resetApplicationAlert();
                return true;
            }
        });
    }

    /**
     * Offers the extra "Cumulus" theme only for the two facility ids named in resources, and
     * otherwise resets to the base lists. Switching away from those ids therefore removes the
     * choice again. facilityId must not be null.
     */
    private void checkForExtraThemes(String facilityId, ListPreference themePref) {
        if (facilityId.equals(getString(R.string.cumulusFacilityId)) || facilityId.equals(getString(R.string.stiansCastleFacilityId))) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and add
            // would throw.
            ArrayList<CharSequence> entries = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.theme_list)));
            entries.add("Cumulus");

            ArrayList<CharSequence> values = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.theme_list_values)));
            values.add("Cumulus");

            themePref.setEntries(entries.toArray(new CharSequence[entries.size()]));
            themePref.setEntryValues(values.toArray(new CharSequence[values.size()]));
        } else {
            themePref.setEntries(getResources().getStringArray(R.array.theme_list));
            themePref.setEntryValues(getResources().getStringArray(R.array.theme_list_values));
        }
    }

    /**
     * Not cancelable, so the user must choose either reset or cancel.
     */
    private void resetApplicationAlert() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.resetDialogTitle))
                .setMessage(getString(R.string.resetDialogContent))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.resetButtonText), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clear app data, restart it by creating a new intent
                        storage.resetPreferences();
                        // Relaunches through the package's launcher intent. CLEAR_TOP clears
                        // activities above an existing instance of that activity in the task.
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                })
                .setNegativeButton(getString(R.string.cancelButtonText), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Static nested class, so it holds no hidden reference to the activity. It only passes a
     * themed context and CSS to ChangeLog.
     */
    private static class CustomThemeChangelog extends ChangeLog {

        private CustomThemeChangelog(Context context, int globalStyleResourceId, String textColor, String backgroundColor) {
            // Wraps the context in the app theme so the dialog is styled, and injects the colours
            // computed in createChangelog into the CSS body rule.
            super(new ContextThemeWrapper(context, globalStyleResourceId),
                    "body { color: " + textColor + "; background-color: " + backgroundColor + "; }\n" +
                            "h1 { margin-top: 10px; margin-left: 20px; font-size: 1.2em; }\n" +
                            "li { margin-left: 30px; }\n" +
                            "ul { margin-top: -10px; padding-left: 2em; }");
        }
    }
}
