/*
 * Connects SettingsActivity to its layout: it fills the toolbar field and routes done-button
 * clicks to doneButtonClick. unbind releases both.
 */
package selrero.com.alertpanel.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import selrero.com.alertpanel.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  private View doneButton;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // Uses the window's decor view as the root for view lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.settingsToolbar, "field 'toolbar'", Toolbar.class);
    View view;
    view = Utils.findRequiredView(source, R.id.doneButton, "method 'doneButtonClick'");
    doneButton = view;
    // Uses a debouncing listener, which drops rapid repeat clicks, so doneButtonClick cannot start
    // a second authentication chain.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.doneButtonClick(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsActivity target = this.target;
    // A second unbind call throws instead of clearing the views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the views are cleared, so the binding no longer refers to the activity.
    this.target = null;

    target.toolbar = null;

    doneButton.setOnClickListener(null);
    doneButton = null;
  }
}
