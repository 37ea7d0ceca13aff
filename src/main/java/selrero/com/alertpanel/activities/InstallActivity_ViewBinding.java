/*
 * Connects an InstallActivity to its views: the constructor looks up the toolbar, code input and
 * logo in a source view and stores them on the activity. It then wires the code input so editor
 * actions call onDoneClick and each text change calls onInstallCodeInput. The input view and its
 * watcher are kept in fields because unbind needs those same instances to detach them, and unbind
 * can succeed only once.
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
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import selrero.com.alertpanel.R;

public class InstallActivity_ViewBinding implements Unbinder {
  private InstallActivity target;

  private View installCodeInputView;
  private TextWatcher installCodeInputTextWatcher;

  @UiThread
  public InstallActivity_ViewBinding(InstallActivity target) {
    // With no explicit source the views are searched from the window's decor view, so the layout
    // must already be set for these lookups to find anything.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InstallActivity_ViewBinding(final InstallActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.installToolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.installCodeInput, "field 'installCodeInput', method 'onDoneClick', and method 'onInstallCodeInput'");
    target.installCodeInput = Utils.castView(view, R.id.installCodeInput, "field 'installCodeInput'", EditText.class);
    installCodeInputView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The activity's boolean is passed back as the listener's result, telling the editor
        // whether the action was handled.
        return target.onDoneClick();
      }
    });
    installCodeInputTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on every edit, including text set from code; the other two callbacks do nothing.
        target.onInstallCodeInput();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(installCodeInputTextWatcher);
    target.installMenuLogo = Utils.findRequiredViewAsType(source, R.id.installMenuLogo, "field 'installMenuLogo'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InstallActivity target = this.target;
    // A second unbind fails here instead of clearing references that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.installCodeInput = null;
    target.installMenuLogo = null;

    ((TextView) installCodeInputView).setOnEditorActionListener(null);
    ((TextView) installCodeInputView).removeTextChangedListener(installCodeInputTextWatcher);
    installCodeInputTextWatcher = null;
    installCodeInputView = null;
  }
}
