package selrero.com.alertpanel.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selrero.com.alertpanel.Screens;

@RunWith(RobolectricTestRunner.class)
public class InstallCodeVerificationServiceTest {

    @Test
    public void knownCodeGivesSettingsAndTokenUnknownCodeAnEmptyObject() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<JSONObject> results = new ArrayList<>();

        new InstallCodeVerificationService(context, results::add, "123456").execute();
        Screens.settle(() -> results.size() == 1);
        JSONObject known = results.get(0);
        assertEquals("token-cumulus", known.getString("clientToken"));
        JSONObject properties = known.getJSONObject("properties");
        assertEquals("cumulus", properties.getString("facilityId"));
        assertEquals("1234", properties.getString("pinCode"));
        assertEquals("Cumulus", properties.getString("theme"));

        new InstallCodeVerificationService(context, results::add, "999999").execute();
        Screens.settle(() -> results.size() == 2);
        assertEquals(0, results.get(1).length());
    }
}
