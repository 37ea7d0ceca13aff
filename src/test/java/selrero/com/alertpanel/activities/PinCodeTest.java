package selrero.com.alertpanel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.Screens;

@RunWith(RobolectricTestRunner.class)
public class PinCodeTest {

    private static PinCodeActivity pinScreen(boolean allowBackButton) {
        Screens.installed("cumulus", "token-cumulus", "en", "Enterprise");
        return Screens.start(PinCodeActivity.class, new Intent().putExtra("allowBackButton", allowBackButton));
    }

    @Test
    public void storedPinOpensSettings() {
        PinCodeActivity pin = pinScreen(true);
        pin.pinCodeInput.setText("1234");
        Screens.next(pin, SettingsActivity.class);
    }

    @Test
    public void wrongLongOrEmptyPinClearsTheFieldAndSaysSo() {
        PinCodeActivity pin = pinScreen(true);
        pin.pinCodeInput.setText("9999");
        assertEquals("", pin.pinCodeInput.getText().toString());
        assertEquals(pin.getString(R.string.pinCodeWrongPin), pin.pinCodeInput.getHint().toString());

        pin.pinCodeInput.setHint(null);
        pin.pinCodeInput.setText("12345");
        pin.pinCodeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", pin.pinCodeInput.getText().toString());
        assertEquals(pin.getString(R.string.pinCodeWrongPin), pin.pinCodeInput.getHint().toString());

        pin.pinCodeInput.setHint(null);
        pin.pinCodeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(pin.getString(R.string.pinCodeWrongPin), pin.pinCodeInput.getHint().toString());
        assertEquals(null, shadowOf(pin).getNextStartedActivity());
    }

    @Test
    public void backAndUpLeaveUnlessBackIsNotAllowed() {
        PinCodeActivity allowed = pinScreen(true);
        assertTrue((allowed.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(allowed).clickMenuItem(android.R.id.home);
        assertTrue(allowed.isFinishing());
        PinCodeActivity back = pinScreen(true);
        back.onBackPressed();
        assertTrue(back.isFinishing());

        PinCodeActivity refused = pinScreen(false);
        assertEquals(0, refused.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        refused.onBackPressed();
        assertFalse(refused.isFinishing());
        assertEquals(refused.getString(R.string.backNotAllowedMessage), ShadowToast.getTextOfLatestToast());
    }
}
