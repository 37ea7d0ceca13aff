/*
 * Binds DebugActivity's views: it looks up the exception text, the title and the device info
 * button by id, assigns them to the activity's fields, and hooks the device info and restart
 * buttons to the activity's click methods. unbind, allowed once, clears those fields and detaches
 * both click listeners.
 */
package selrero.com.alertpanel.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import selrero.com.alertpanel.R;

public class DebugActivity_ViewBinding implements Unbinder {
  private DebugActivity target;

  /**
   * Device info button, kept so unbind can detach its click listener.
   */
  private View view2131296330;

  /**
   * Restart button, kept only to detach its listener; the activity has no field for it.
   */
  private View view2131296400;

  @UiThread
  public DebugActivity_ViewBinding(DebugActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DebugActivity_ViewBinding(final DebugActivity target, View source) {
    this.target = target;

    View view;
    target.exceptionView = Utils.findRequiredViewAsType(source, R.id.exceptionTextView, "field 'exceptionView'", TextView.class);
    target.debugTitle = Utils.findRequiredViewAsType(source, R.id.debugTitle, "field 'debugTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.deviceInfoButton, "field 'deviceInfoButton' and method 'deviceInfoButtonClicked'");
    target.deviceInfoButton = Utils.castView(view, R.id.deviceInfoButton, "field 'deviceInfoButton'", Button.class);
    view2131296330 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deviceInfoButtonClicked();
      }
    });
    // Only a handler is bound for this id, so the description names just the method and no cast is
    // done.
    view = Utils.findRequiredView(source, R.id.restartButton, "method 'restartButtonClicked'");
    view2131296400 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.restartButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DebugActivity target = this.target;
    // target is nulled right after, so a second unbind call ends here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.exceptionView = null;
    target.debugTitle = null;
    target.deviceInfoButton = null;

    view2131296330.setOnClickListener(null);
    view2131296330 = null;
    view2131296400.setOnClickListener(null);
    view2131296400 = null;
  }
}
