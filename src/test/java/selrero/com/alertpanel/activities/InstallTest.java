/*
 * Drives InstallActivity under Robolectric against the stub: a known install code stores the
 * facility's settings and leads to the alert panel, while unknown or short codes are refused
 * through the input's hint. Entering a code is enough to start the install; the tests then wait on
 * the screen or follow the next activity with Screens.next. The other tests cover the menu:
 * switching to Finnish, opening the advanced settings after a confirmation, and the help showcase.
 */
package selrero.com.alertpanel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.inputmethod.EditorInfo;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.Screens;
import selrero.com.alertpanel.storage.StorageService;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /**
     * Started through Screens.start, so the Choreographer is paused and the toolbar menu exists
     * before any menu item is clicked.
     */
    private static InstallActivity install() {
        return Screens.start(InstallActivity.class, new Intent());
    }

    @Test
    public void knownCodeInstallsAndOpensTheAlertPanel() {
        InstallActivity install = install();
        // Setting the text alone starts the install; no editor action is sent.
        install.installCodeInput.setText("123456");

        // The logo spins while the install runs.
        Screens.settle(() -> install.installMenuLogo.getRotation() < 0);

        Screens.next(install, AlertPanelActivity.class);
        // The stored values come from the stub's answer for this code: facility, token, PIN and
        // theme, with the first boot flag cleared.
        StorageService storage = new StorageService(install);
        assertEquals("cumulus", storage.getFacilityId());
        assertEquals("token-cumulus", storage.getClientToken());
        assertEquals("1234", storage.getPinCode());
        assertEquals(R.style.Cumulus, storage.getTheme());
        assertFalse(storage.getFirstBoot());
    }

    @Test
    public void unknownCodeOrShortCodeLeavesItsHint() {
        InstallActivity install = install();
        install.installCodeInput.setText("999999");
        // The stub refuses the code; the screen clears the input and shows the refusal as its
        // hint, and no facility is stored, so the id stays "None".
        Screens.settle(() -> install.getString(R.string.invalidInstallCodeAfterRequest).equals(String.valueOf(install.installCodeInput.getHint())));
        assertEquals("", install.installCodeInput.getText().toString());
        assertEquals("None", new StorageService(install).getFacilityId());

        install.installCodeInput.setText("12");
        // Two digits are refused on the spot when the editor action is sent, with a length hint
        // instead of a request to the stub.
        install.installCodeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(install.getString(R.string.invalidInstallCodeLength), install.installCodeInput.getHint().toString());
        assertEquals("", install.installCodeInput.getText().toString());
    }

    @Test
    public void finnishBringsTheScreenBackInFinnish() {
        ActivityController<InstallActivity> controller = Robolectric.buildActivity(InstallActivity.class).setup();
        String english = controller.get().installCodeInput.getHint().toString();

        shadowOf(controller.get()).clickMenuItem(R.id.languageFinnish);
        Screens.idle();

        // The expected text is resolved from a Finnish configuration, and the assertNotEquals
        // makes sure the hint really differs in Finnish, so the test cannot pass on an
        // untranslated string.
        Configuration finnish = new Configuration(controller.get().getResources().getConfiguration());
        finnish.setLocale(new Locale("fi"));
        String expected = controller.get().createConfigurationContext(finnish).getString(R.string.installCodeHint);
        assertNotEquals(english, expected);
        assertEquals(expected, controller.get().installCodeInput.getHint().toString());
    }

    @Test
    public void advancedAsksFirstThenOpensSettingsWithTheAdvancedRows() {
        InstallActivity install = install();
        shadowOf(install).clickMenuItem(R.id.moreAdvanced);
        // The confirmation dialog comes first; only its positive button enables advanced mode and
        // opens the settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        SettingsActivity settings = Screens.next(install, SettingsActivity.class);
        assertTrue(new StorageService(install).getAdvancedModeEnabled());
        // The advanced rows appear in the settings only once advanced mode is stored as enabled.
        assertNotNull(settings.findPreference("pref_key_advanced_settings"));
    }

    @Test
    public void helpShowsItsShowcase() {
        InstallActivity install = install();
        shadowOf(install).clickMenuItem(R.id.moreHelp);
        // The idle lets the showcase be laid out and added to the content view, where
        // Screens.showcaseTitle finds it.
        Screens.idle();
        assertEquals(install.getString(R.string.installHelpTitle), Screens.showcaseTitle(install));
    }
}
