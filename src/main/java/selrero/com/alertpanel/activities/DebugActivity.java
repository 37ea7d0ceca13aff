/*
 * Shows an error report passed in through the starting intent: a stack trace from the
 * exceptionMessage extra and a title built from the lastActivity extra. A device info button
 * toggles the text area between that trace and a summary of brand, model, SDK level and app
 * version, and a restart button opens LaunchActivity.
 */
package selrero.com.alertpanel.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.storage.StorageService;
import selrero.com.alertpanel.utilities.MainUtils;

public class DebugActivity extends Activity {

    /**
     * Kept so the trace can be put back when the user switches away from the device summary.
     */
    private String stacktrace;

    /**
     * Records which of the two texts the exception view shows; deviceInfoButtonClicked flips it
     * together with the button label.
     */
    private boolean deviceInfoDisplayed = false;

    @BindView(R.id.exceptionTextView) TextView exceptionView;
    @BindView(R.id.debugTitle) TextView debugTitle;
    @BindView(R.id.deviceInfoButton) Button deviceInfoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Normal Initialization & variable assignment
        MainUtils mainUtils = new MainUtils(this);
        mainUtils.lockOrientation(this);
        StorageService storage = new StorageService(this);
        mainUtils.goFullscreen(getWindow());
        mainUtils.setApplicationLanguage(storage.getLanguage());
        // Language and theme are applied before super.onCreate and setContentView so the inflated
        // views pick up the stored theme and localized strings.
        setTheme(storage.getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        // Bind views
        ButterKnife.bind(this);

        // Initialize exception view
        stacktrace = getIntent().getStringExtra("exceptionMessage");
        exceptionView.setText(stacktrace);

        // Initialize title
        String previousContext = getIntent().getStringExtra("lastActivity");
        debugTitle.setText(getString(R.string.debugTitle, previousContext));
    }

    @OnClick(R.id.restartButton)
    public void restartButtonClicked() {
        // Opens LaunchActivity on top of this screen; this activity is not finished here.
        startActivity(new Intent(this, LaunchActivity.class));

    }

    @OnClick(R.id.deviceInfoButton)
    public void deviceInfoButtonClicked() {
        if (!deviceInfoDisplayed) {
            // Retrieve build information for display purposes
            String manufacturer = Build.BRAND;
            // Upper-cases only the first letter of the brand, e.g. brand "abc" with model "X1"
            // gives "Abc X1".
            String capitalizedManufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);
            String deviceName = Build.MODEL;
            String deviceBuildInfo = capitalizedManufacturer + " " + deviceName;
            String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
            String applicationVersion = getString(R.string.versionName);

            exceptionView.setText(getString(R.string.deviceInfoText, sdkVersion, deviceBuildInfo, applicationVersion));

            deviceInfoButton.setText(getString(R.string.stacktraceText));
            deviceInfoDisplayed = true;
        } else {
            exceptionView.setText(stacktrace);
            deviceInfoDisplayed = false;
            deviceInfoButton.setText(getString(R.string.deviceInfoButtonText));
        }
    }
}
