/*
 * Wraps the app's default SharedPreferences, reading and writing each setting under a key taken
 * from a string resource, so every accessor looks its key up through the Context at call time.
 * Getters give a fallback when a key is absent. Setters and setInstallPrefs batch their writes in
 * one Editor and finish with apply(), which updates the in-memory values at once and writes to
 * disk in the background. resetPreferences removes every entry, after which each getter returns
 * its default again.
 */
package selrero.com.alertpanel.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import selrero.com.alertpanel.R;

public class StorageService {
    /**
     * Used only to resolve the preference key strings from resources.
     */
    private final Context context;
    private final SharedPreferences prefs;

    public StorageService(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Defaults to true, so an install with no stored flag counts as a first boot until
     * setFirstBoot(false) is stored.
     */
    public boolean getFirstBoot() {
        return prefs.getBoolean(context.getString(R.string.pref_key_first_boot), true);
    }

    public void setFirstBoot(boolean firstBoot) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.pref_key_first_boot), firstBoot);
        editor.apply();
    }

    public boolean getDebugModeEnabled() {
        return prefs.getBoolean(context.getString(R.string.pref_key_debug_mode_enabled), false);
    }

    /**
     * Falls back to the string "None", not null, so callers can concatenate it directly;
     * NetworkUtils puts it into the URL path, giving ".../agents/None/..." when unset.
     */
    public String getFacilityId() {
        return prefs.getString(context.getString(R.string.pref_key_facility_id), "None");
    }

    public String getClientToken() {
        return prefs.getString(context.getString(R.string.pref_key_client_token), "None");
    }

    /**
     * With nothing stored, the PIN reads as "1".
     */
    public String getPinCode() {
        return prefs.getString(context.getString(R.string.pref_key_pin_code), "1");
    }

    public boolean getStatusCheckEnabled() {
        return prefs.getBoolean(context.getString(R.string.pref_key_status_check_enabled), true);
    }

    public boolean getVibrationEnabled() {
        return prefs.getBoolean(context.getString(R.string.pref_key_vibration_enabled), true);
    }

    public boolean getSoundEffects() {
        return prefs.getBoolean(context.getString(R.string.pref_key_sound_effects), false);
    }

    /**
     * Matching is case-sensitive, and any missing or unknown name falls back to R.style.Selrero; for
     * example, "dark" yields Selrero, not Dark.
     */
    public int getTheme() {
        String theme = prefs.getString(context.getString(R.string.pref_key_theme), "Selrero");
        switch (theme) {
            case "Dark":
                return R.style.Dark;
            case "Night":
                return R.style.Night;
            case "Enterprise":
                return R.style.Enterprise;
            case "Light":
                return R.style.Light;
            case "Cumulus":
                return R.style.Cumulus;
        }
        return R.style.Selrero;
    }

    /**
     * The raw name is stored as given; getTheme maps it back to a style, so a name it does not
     * recognise is kept but reads back as Selrero.
     */
    public void setTheme(String theme) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.pref_key_theme), theme);
        editor.apply();
    }

    public boolean getDisplayHelpDialog() {
        return prefs.getBoolean(context.getString(R.string.pref_key_display_help_dialog), true);
    }

    public void setDisplayHelpDialog(boolean displayHelpDialog) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.pref_key_display_help_dialog), displayHelpDialog);
        editor.apply();
    }

    public String getLanguage() {
        return prefs.getString(context.getString(R.string.pref_key_language), "en");
    }

    public void setLanguage(String language) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.pref_key_language), language);
        editor.apply();
    }

    public boolean getAdvancedModeEnabled() {
        return prefs.getBoolean(context.getString(R.string.pref_key_advanced_mode_enabled), false);
    }

    public void setAdvancedModeEnabled(boolean advancedModeEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.pref_key_advanced_mode_enabled), advancedModeEnabled);
        editor.apply();
    }

    public boolean getCdEnabled() {
        return prefs.getBoolean(context.getString(R.string.pref_key_cd_enabled), true);
    }

    /**
     * Empty by default, so with the cd flag off and no host set, NetworkUtils yields just
     * "/rest-api-web/".
     */
    public String getCustomHost() {
        return prefs.getString(context.getString(R.string.pref_key_custom_host), "");
    }

    /**
     * Writes all eight install settings through one Editor and a single apply(), so they become
     * visible together; the first-boot and help-dialog flags are not touched here.
     */
    public void setInstallPrefs(String facilityId, String clientToken, String pinCode, String language, String theme, boolean statusCheckEnabled, boolean vibrationEnabled, boolean soundEffects) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.pref_key_facility_id), facilityId);
        editor.putString(context.getString(R.string.pref_key_client_token), clientToken);
        editor.putString(context.getString(R.string.pref_key_pin_code), pinCode);
        editor.putString(context.getString(R.string.pref_key_language), language);
        editor.putString(context.getString(R.string.pref_key_theme), theme);
        editor.putBoolean(context.getString(R.string.pref_key_status_check_enabled), statusCheckEnabled);
        editor.putBoolean(context.getString(R.string.pref_key_vibration_enabled), vibrationEnabled);
        editor.putBoolean(context.getString(R.string.pref_key_sound_effects), soundEffects);
        editor.apply();
    }

    public void resetPreferences() {
        // clear() removes every key in this preferences file, including any not accessed by this
        // class, before apply() commits it.
        prefs.edit().clear().apply();
    }
}
