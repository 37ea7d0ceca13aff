package selrero.com.alertpanel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.Screens;
import selrero.com.alertpanel.storage.StorageService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingsActivity settings() {
        return Screens.start(SettingsActivity.class, new Intent());
    }

    /** A tap on a row of the settings list. */
    private static void clickRow(SettingsActivity settings, int position) {
        settings.getListView().performItemClick(null, position, 0);
        Screens.idle();
    }

    private static void longPressRow(SettingsActivity settings, int position) {
        settings.getListView().getOnItemLongClickListener().onItemLongClick(settings.getListView(), null, position, 0);
        Screens.idle();
    }

    /** Types into an EditTextPreference's dialog, opened from its row, and confirms. */
    private static void enter(SettingsActivity settings, int row, int key, String text) {
        clickRow(settings, row);
        ((EditTextPreference) settings.findPreference(settings.getString(key))).getEditText().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    private static void done(SettingsActivity settings) {
        Screens.idle();
        settings.findViewById(R.id.doneButton).performClick();
    }

    /** What a row shows: an EditTextPreference's text, a ListPreference's value or a check. */
    private static Object shown(SettingsActivity settings, int key) {
        Preference row = settings.findPreference(settings.getString(key));
        if (row instanceof EditTextPreference) {
            return ((EditTextPreference) row).getText();
        }
        return row instanceof ListPreference ? ((ListPreference) row).getValue() : ((CheckBoxPreference) row).isChecked();
    }

    @Test
    public void rowsShowStorageDefaultsAndStoreUnderItsKeys() {
        StorageService storage = new StorageService(RuntimeEnvironment.getApplication());
        storage.setAdvancedModeEnabled(true);
        SettingsActivity settings = settings();
        assertEquals(storage.getLanguage(), shown(settings, R.string.pref_key_language));
        assertEquals("Selrero", shown(settings, R.string.pref_key_theme));
        assertEquals(storage.getPinCode(), shown(settings, R.string.pref_key_pin_code));
        assertEquals(storage.getFacilityId(), shown(settings, R.string.pref_key_facility_id));
        assertEquals(storage.getClientToken(), shown(settings, R.string.pref_key_client_token));
        assertEquals(storage.getCdEnabled(), shown(settings, R.string.pref_key_cd_enabled));
        assertEquals(storage.getCustomHost(), shown(settings, R.string.pref_key_custom_host));
        assertEquals(storage.getStatusCheckEnabled(), shown(settings, R.string.pref_key_status_check_enabled));
        assertEquals(storage.getVibrationEnabled(), shown(settings, R.string.pref_key_vibration_enabled));
        assertEquals(storage.getSoundEffects(), shown(settings, R.string.pref_key_sound_effects));
        assertEquals(storage.getDebugModeEnabled(), shown(settings, R.string.pref_key_debug_mode_enabled));

        clickRow(settings, 9);
        clickRow(settings, 12);
        clickRow(settings, 13);
        clickRow(settings, 14);
        clickRow(settings, 15);
        assertEquals(List.of(false, false, false, true, true), List.of(storage.getCdEnabled(), storage.getStatusCheckEnabled(),
                storage.getVibrationEnabled(), storage.getSoundEffects(), storage.getDebugModeEnabled()));
    }

    @Test
    public void doneWithAFourCharacterPinOpensTheAlertPanel() {
        Screens.installed("cumulus", "token-cumulus", "en", "Selrero");
        SettingsActivity settings = settings();
        done(settings);
        Screens.next(settings, AlertPanelActivity.class);
    }

    @Test
    public void doneRefusesAShortPinARefusedTokenAndNoTemplates() {
        SettingsActivity settings = settings();
        done(settings);
        assertEquals(settings.getString(R.string.invalidPinMessage), ShadowToast.getTextOfLatestToast());

        Screens.installed("cumulus", "not-a-token", "en", "Selrero");
        done(settings);
        Screens.settle(() -> settings.getString(R.string.authenticationFailedMessage).equals(ShadowToast.getTextOfLatestToast()));

        Screens.installed("emptyhall", "token-emptyhall", "en", "Selrero");
        done(settings);
        Screens.settle(() -> settings.getString(R.string.noTemplatesMessage).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void pinIsTakenOnlyAtFourCharacters() {
        StorageService storage = Screens.installed("cumulus", "token-cumulus", "en", "Selrero");
        SettingsActivity settings = settings();

        enter(settings, 5, R.string.pref_key_pin_code, "12345");
        assertEquals(settings.getString(R.string.invalidPinMessage), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", storage.getPinCode());

        enter(settings, 5, R.string.pref_key_pin_code, "4321");
        assertEquals("4321", storage.getPinCode());
    }

    @Test
    public void cumulusThemeIsOfferedOnlyForItsFacilities() {
        StorageService storage = Screens.installed("harbour", "token-harbour", "en", "Selrero");
        storage.setAdvancedModeEnabled(true);
        SettingsActivity settings = settings();
        ListPreference theme = (ListPreference) settings.findPreference(settings.getString(R.string.pref_key_theme));
        assertFalse(Arrays.asList(theme.getEntryValues()).contains("Cumulus"));

        enter(settings, 7, R.string.pref_key_facility_id, settings.getString(R.string.cumulusFacilityId));
        assertTrue(Arrays.asList(theme.getEntryValues()).contains("Cumulus"));
        assertEquals("cumulus", storage.getFacilityId());

        enter(settings, 7, R.string.pref_key_facility_id, "harbour");
        assertFalse(Arrays.asList(theme.getEntryValues()).contains("Cumulus"));
    }

    @Test
    public void longPressShowsTheRowsHelpInBothTables() {
        StorageService storage = Screens.installed("cumulus", "token-cumulus", "en", "Selrero");
        SettingsActivity normal = settings();
        assertNull(normal.findPreference(normal.getString(R.string.pref_key_facility_id)));
        longPressRow(normal, 8);
        assertEquals(normal.getString(R.string.pref_title_vibration_enabled), Screens.showcaseTitle(normal));
        longPressRow(normal, 18);
        assertEquals(normal.getString(R.string.pref_title_display_help_dialog), Screens.showcaseTitle(normal));

        storage.setAdvancedModeEnabled(true);
        SettingsActivity advanced = settings();
        longPressRow(advanced, 8);
        assertEquals(advanced.getString(R.string.pref_title_client_token), Screens.showcaseTitle(advanced));
        longPressRow(advanced, 23);
        assertEquals(advanced.getString(R.string.pref_title_display_help_dialog), Screens.showcaseTitle(advanced));
    }

    @Test
    public void infoRowsOpenDeviceInfoChangelogLibrariesAndHelp() {
        SettingsActivity settings = settings();
        clickRow(settings, 12);
        assertEquals(settings.getString(R.string.pref_title_device_info), Screens.showcaseTitle(settings));

        clickRow(settings, 13);
        Dialog changelog = ShadowDialog.getLatestDialog();
        assertTrue(changelog.isShowing());

        clickRow(settings, 14);
        Dialog libraries = ShadowDialog.getLatestDialog();
        assertNotSame(changelog, libraries);
        assertTrue(libraries.isShowing());

        clickRow(settings, 18);
        assertEquals(settings.getString(R.string.showcaseFirstBootTitle), Screens.showcaseTitle(settings));
    }

    @Test
    public void resetClearsEverythingAndStartsAgainAtTheInstallScreen() {
        StorageService storage = Screens.installed("cumulus", "token-cumulus", "en", "Selrero");
        SettingsActivity settings = settings();
        clickRow(settings, 16);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("None", storage.getFacilityId());
        LaunchActivity launch = Screens.next(settings, LaunchActivity.class);
        Screens.next(launch, InstallActivity.class);
    }

    @Test
    public void languageAndThemeChangesBringTheScreenBackChanged() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        clickRow(controller.get(), 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        Screens.idle();
        assertEquals("fi", new StorageService(controller.get()).getLanguage());
        assertEquals("Asetukset", controller.get().toolbar.getTitle().toString());

        clickRow(controller.get(), 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        Screens.idle();
        assertEquals(R.style.Dark, controller.get().getThemeResId());
    }
}
