package selrero.com.alertpanel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.Screens;
import selrero.com.alertpanel.models.AlertTemplatePair;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Starts the launcher activity that the manifest names, as the device's launcher does. */
    private static Activity launch() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        assertEquals(LaunchActivity.class.getName(), intent.getComponent().getClassName());
        return Screens.start(LaunchActivity.class, intent);
    }

    private static TextView messageView(Activity launch) {
        return (TextView) ((ViewGroup) launch.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String message(Activity launch) {
        return messageView(launch).getText().toString();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void freshInstallShowsFirstBootAndOpensInstallScreen() throws Exception {
        Activity launch = launch();
        assertEquals(launch.getString(R.string.launchFirstBoot), message(launch));
        // The phone size (22sp) is 44 px at this density, not scaled a second time.
        assertEquals(44f, messageView(launch).getTextSize(), 0.01f);

        InstallActivity install = Screens.next(launch, InstallActivity.class);
        assertNotNull(install.installCodeInput);
        assertNotNull(install.installMenuLogo);
        assertNotNull(install.toolbar);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void installedDeviceOpensAlertPanelWithTheFacilityTemplates() throws Exception {
        Screens.installed("cumulus", "token-cumulus", "en", "Cumulus");
        Activity launch = launch();

        AlertPanelActivity panel = Screens.next(launch, AlertPanelActivity.class);
        List<String> names = new ArrayList<>();
        for (AlertTemplatePair pair : (ArrayList<AlertTemplatePair>) panel.getIntent().getSerializableExtra("templates")) {
            names.add(pair.getName());
        }
        assertEquals(List.of("Fire", "Intruder", "Medical"), names);
        assertEquals(launch.getString(R.string.launchAlertPanel), message(launch));
    }

    @Test
    public void refusedTokenOrNoTemplatesOpensSettings() throws Exception {
        Screens.installed("cumulus", "not-a-token", "en", "Selrero");
        Activity refused = launch();
        Screens.next(refused, SettingsActivity.class);
        assertEquals(refused.getString(R.string.launchAuthFailed), message(refused));

        Screens.installed("emptyhall", "token-emptyhall", "en", "Light");
        Activity empty = launch();
        Screens.next(empty, SettingsActivity.class);
        assertEquals(empty.getString(R.string.launchTemplateFailed), message(empty));
    }
}
