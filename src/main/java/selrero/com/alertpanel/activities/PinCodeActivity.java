/*
 * Asks for a pin code and opens SettingsActivity when the typed text equals the stored one. Stored
 * vibration, language and theme settings are applied in onCreate before the layout is inflated and
 * the views are bound. Input is checked automatically once exactly four characters are typed, or
 * on the keyboard's editor action. A mismatch vibrates, clears the field and shows a wrong-pin
 * hint. The intent extra allowBackButton, true when absent, controls both the toolbar's up arrow
 * and whether back closes the screen.
 */
package selrero.com.alertpanel.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import selrero.com.alertpanel.R;
import selrero.com.alertpanel.exceptionhandlers.MainExceptionHandler;
import selrero.com.alertpanel.storage.StorageService;
import selrero.com.alertpanel.utilities.MainUtils;

/**
 * Class that shows a screen that is used to validate a pin-code.
 */
public class PinCodeActivity extends AppCompatActivity {

  @BindView(R.id.pinCodeToolbar)
  Toolbar toolbar;
  @BindView(R.id.pinCodeInput)
  EditText pinCodeInput;

  private StorageService storage;
  /**
   * The default of true is replaced in onCreate by the stored setting.
   */
  private boolean vibrationEnabled = true;
  private MainUtils mainUtils;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Thread.setDefaultUncaughtExceptionHandler(new MainExceptionHandler(this));

    storage = new StorageService(this);
    vibrationEnabled = storage.getVibrationEnabled();

    mainUtils = new MainUtils(this);
    mainUtils.lockOrientation(this);
    mainUtils.setApplicationLanguage(storage.getLanguage());
    // The theme is set before super.onCreate and setContentView so the layout inflates with it.
    setTheme(storage.getTheme());

    super.onCreate(savedInstanceState);
    setTitle(getString(R.string.pinCodeTitle));
    setContentView(R.layout.activity_pin_code);
    ButterKnife.bind(this);
    setUpToolbar();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Runs on every return to the screen, not only after creation.
    mainUtils.hideStatusBar(getWindow());
  }

  @Override
  public void onBackPressed() {
    if (getIntent().getBooleanExtra("allowBackButton", true)) {
      mainUtils.goFullscreen(getWindow());
      mainUtils.hapticFeedback(vibrationEnabled, toolbar);
      finish();
    } else {
      // When back is disallowed the screen stays open and only signals the refusal.
      mainUtils.vibrate(vibrationEnabled);
      mainUtils.displayToastMessage(getString(R.string.backNotAllowedMessage));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      mainUtils.hapticFeedback(vibrationEnabled, toolbar);
      mainUtils.goFullscreen(getWindow());
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @OnTextChanged(R.id.pinCodeInput)
  public void onPinCodeInput() {
    // Only a length of exactly four triggers validation, so a stored pin of another length can be
    // checked only through onDoneClick. The clearing done in wrongPin also lands here with length
    // zero and does nothing.
    if (pinCodeInput.getText().length() == 4) {
      validatePinCode();
    }
  }

  @OnEditorAction(R.id.pinCodeInput)
  public boolean onDoneClick() {
    if (pinCodeInput.getText().length() > 0) {
      validatePinCode();
    } else {
      wrongPin();
    }
    // Always true, so the editor action is consumed whether or not the pin matched.
    return true;
  }

  private void setUpToolbar() {
    toolbar.setTitleTextColor(mainUtils.getAttributeColor(R.attr.toolbarTextAttributeColor));
    setSupportActionBar(toolbar);

    if (getIntent().getBooleanExtra("allowBackButton", true)) {
      if (getSupportActionBar() != null) {
        // Only for these two themes is the white back icon rescaled to a square of backButtonSize
        // pixels, truncated to a whole number, e.g. 36.5 becomes a 36x36 icon.
        if (storage.getTheme() == R.style.Enterprise || storage.getTheme() == R.style.Cumulus) {
          Drawable backIcon = getResources().getDrawable(R.drawable.toolbar_back_white);
          int size = (int) getResources().getDimension(R.dimen.backButtonSize);
          final Bitmap bp = ((BitmapDrawable) backIcon).getBitmap();
          BitmapDrawable backButton = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bp, size, size, true));
          getSupportActionBar().setHomeAsUpIndicator(backButton);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
    }
  }

  private void validatePinCode() {
    if (pinCodeInput.getText().toString().equals(storage.getPinCode())) {
      Intent intent = new Intent(PinCodeActivity.this, SettingsActivity.class);
      // This screen is not finished on success, so going back from settings returns here.
      startActivity(intent);
    } else {
      wrongPin();
    }
  }

  private void wrongPin() {
    mainUtils.vibrate(vibrationEnabled);
    pinCodeInput.setText(null);
    pinCodeInput.setHint(getString(R.string.pinCodeWrongPin));
  }
}
