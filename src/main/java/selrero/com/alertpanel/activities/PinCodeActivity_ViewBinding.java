/*
 * Attaches a PinCodeActivity to its toolbar and pin input and forwards input events to it. Editor
 * actions go to onDoneClick, whose result is returned as the handled flag, and each text change
 * goes to onPinCodeInput. The input view and its watcher are kept so unbind can detach exactly
 * those listeners and clear the activity's view fields.
 */
package selrero.com.alertpanel.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import selrero.com.alertpanel.R;

/**
 * Binds the views and listeners of PinCodeActivity.
 */
public class PinCodeActivity_ViewBinding implements Unbinder {
  private PinCodeActivity target;

  private View pinCodeInputView;
  private TextWatcher pinCodeInputTextWatcher;

  @UiThread
  public PinCodeActivity_ViewBinding(PinCodeActivity target) {
    // Searches from the decor view, so the content view must be set before this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PinCodeActivity_ViewBinding(final PinCodeActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.pinCodeToolbar, "field 'toolbar'", Toolbar.class);
    // One lookup serves the field and both listeners; the description names all three so a missing
    // view reports every member that depends on it.
    view = Utils.findRequiredView(source, R.id.pinCodeInput, "field 'pinCodeInput', method 'onDoneClick', and method 'onPinCodeInput'");
    target.pinCodeInput = Utils.castView(view, R.id.pinCodeInput, "field 'pinCodeInput'", EditText.class);
    pinCodeInputView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        return target.onDoneClick();
      }
    });
    pinCodeInputTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onPinCodeInput();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(pinCodeInputTextWatcher);
  }

  @Override
  @CallSuper
  public void unbind() {
    PinCodeActivity target = this.target;
    // Unbinding twice throws, and target is nulled first so no later call can reach the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.pinCodeInput = null;

    ((TextView) pinCodeInputView).setOnEditorActionListener(null);
    ((TextView) pinCodeInputView).removeTextChangedListener(pinCodeInputTextWatcher);
    pinCodeInputTextWatcher = null;
    pinCodeInputView = null;
  }
}
