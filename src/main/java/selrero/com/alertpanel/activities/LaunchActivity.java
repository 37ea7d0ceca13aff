/*
 * Shows a single status line while the app starts, then routes to the next screen. On first boot
 * it resets stored preferences and heads for InstallActivity. Otherwise it runs authentication
 * and, on success, fetches alert templates, with the two services calling back through
 * onAuthenticationFinish and onTemplatesRetrieved. A non-empty template list opens
 * AlertPanelActivity with the list as an extra, while a failed login, a null list or an empty list
 * opens SettingsActivity. Every route goes through launch, which waits 1.5 seconds, and the shared
 * firstBoot field decides between the install and settings screens.
 */
package selrero.com.alertpanel.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.exceptionhandlers.MainExceptionHandler;
import selrero.com.alertpanel.models.AlertTemplatePair;
import selrero.com.alertpanel.network.AlertTemplateService;
import selrero.com.alertpanel.network.AuthenticationService;
import selrero.com.alertpanel.storage.StorageService;
import selrero.com.alertpanel.utilities.MainUtils;

public class LaunchActivity extends Activity implements AuthenticationService.TaskDelegate, AlertTemplateService.TaskDelegate {

  private TextView launchMessage;
  private final Handler handler = new Handler();
  private boolean firstBoot = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Setup runs before super.onCreate, and the language is applied before any getString call
    // below.
    final StorageService storage = new StorageService(this);
    MainUtils mainUtils = new MainUtils(this);
    mainUtils.lockOrientation(this);
    mainUtils.goFullscreen(getWindow());
    mainUtils.setApplicationLanguage(storage.getLanguage());
    Thread.setDefaultUncaughtExceptionHandler(new MainExceptionHandler(this));

    super.onCreate(savedInstanceState);

    createLaunchMessage();

      // Kept in a field because launch's delayed runnable checks it again later to choose
      // InstallActivity over SettingsActivity.
      firstBoot = storage.getFirstBoot();

      if (firstBoot) {
        storage.resetPreferences();
        launchMessage.setText(getString(R.string.launchFirstBoot));
        launch(false, null);
      } else {
        launchMessage.setText(getString(R.string.authenticatingText));
        startAuthenticationService();
      }
  }

  @Override
  protected void onDestroy() {
    // A launch still pending when this screen is closed is dropped.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private void startAuthenticationService() {
    new AuthenticationService(this, this).execute();
  }

  /**
   * alertPanel is true only when templates is non-empty, and the screen is not finished here. For
   * example, first boot calls launch(false, null) with firstBoot true, so InstallActivity opens
   * after 1500 ms. A failed login makes the same call with firstBoot false, so SettingsActivity
   * opens instead.
   */
  private void launch(final boolean alertPanel, final ArrayList<AlertTemplatePair> templates) {

    handler.postDelayed(new Runnable() {
      public void run() {
        Intent intent;
        if (alertPanel) {
          intent = new Intent(LaunchActivity.this, AlertPanelActivity.class);
          // The list goes through the Serializable overload under the key "templates".
          intent.putExtra("templates", templates);
          startActivity(intent);
        } else if (firstBoot) {
          intent = new Intent(LaunchActivity.this, InstallActivity.class);
          startActivity(intent);
        } else {
          intent = new Intent(LaunchActivity.this, SettingsActivity.class);
          startActivity(intent);
        }
      }
    }, 1500);
  }

  @Override
  public void onTemplatesRetrieved(ArrayList<AlertTemplatePair> output) {

    // Null and empty results both count as a failed retrieval and fall back to the settings
    // screen.
    if (output == null) {
        launchMessage.setText(getString(R.string.launchTemplateFailed));
      launch(false, null);
    } else {
      if (output.size() > 0) {
        launchMessage.setText(getString(R.string.launchAlertPanel));
        launch(true, output);
      } else {
        launchMessage.setText(getString(R.string.launchTemplateFailed));
        launch(false, null);
      }
    }
  }

  @Override
  public void onAuthenticationFinish(boolean authenticationSuccessful) {
    if (authenticationSuccessful) {
        launchMessage.setText(getString(R.string.retrievingTemplatesText));
      new AlertTemplateService(this, this).execute();
    } else {
        launchMessage.setText(getString(R.string.launchAuthFailed));
      launch(false, null);
    }
  }

  private void createLaunchMessage() {
    // The message is the whole content view; its size uses the phone dimension when portrait_only
    // is true and the other dimension otherwise.
    launchMessage = new TextView(getApplicationContext());

    LinearLayout.LayoutParams launchMessageLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    launchMessage.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    launchMessage.setTextColor(getResources().getColor(R.color.launchScreenText));
    launchMessage.setLayoutParams(launchMessageLayoutParams);
    if (getResources().getBoolean(R.bool.portrait_only)) {
      launchMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.launchMessageTextSizeForPhones));
    } else {
      launchMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.launchMessageTextSize));
    }

    setContentView(launchMessage);
  }
}
