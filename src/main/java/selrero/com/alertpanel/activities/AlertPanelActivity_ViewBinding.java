/*
 * Connects AlertPanelActivity to its layout: the constructor looks up each view by resource id
 * inside a root view, stores it in the activity's matching field, and attaches touch or click
 * listeners that forward events to the activity's handler methods. Views that carry a listener are
 * also kept in this object's own fields so that unbind can detach those listeners later. The
 * constructor must run on the UI thread after the activity's content view exists, and unbind may
 * run only once; it nulls the activity's fields and removes every listener added here.
 */
package selrero.com.alertpanel.activities;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.lzyzsd.circleprogress.DonutProgress;

import selrero.com.alertpanel.R;

public class AlertPanelActivity_ViewBinding implements Unbinder {
  /**
   * Activity receiving the bindings; set to null by unbind, which is how a second unbind call is
   * detected.
   */
  private AlertPanelActivity target;

  /**
   * Toolbar view, retained so unbind can remove the touch listener set on it.
   */
  private View view2131296297;

  /**
   * Same role for the alert button; the next four fields hold the template picker back and forward
   * buttons, the info button and the status check button, in that order.
   */
  private View view2131296283;

  private View view2131296454;

  private View view2131296455;

  private View view2131296288;

  private View view2131296292;

  @UiThread
  public AlertPanelActivity_ViewBinding(AlertPanelActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set or
    // every required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  @SuppressLint("ClickableViewAccessibility")
  public AlertPanelActivity_ViewBinding(final AlertPanelActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws an IllegalStateException when the id is not in the layout, quoting
    // this field and method description, so a missing view fails at bind time rather than later as
    // a null field.
    view = Utils.findRequiredView(source, R.id.alertToolbar, "field 'toolbar' and method 'onToolbarTouch'");
    // castView checks that the found view really is a Toolbar and throws with the field
    // description otherwise.
    target.toolbar = Utils.castView(view, R.id.alertToolbar, "field 'toolbar'", Toolbar.class);
    view2131296297 = view;
    // The touch callback returns whatever onToolbarTouch returns, so the activity decides whether
    // the event is consumed and whether the rest of the gesture reaches this view.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onToolbarTouch(p0, p1);
      }
    });
    // Views without handlers are found and cast in one step and are not retained here, because
    // unbind only has to clear the activity's field for them.
    target.bottomBar = Utils.findRequiredViewAsType(source, R.id.bottomBar, "field 'bottomBar'", LinearLayout.class);
    target.alertProgressBar = Utils.findRequiredViewAsType(source, R.id.alertProgressBar, "field 'alertProgressBar'", DonutProgress.class);
    target.alertButtonLayout = Utils.findRequiredViewAsType(source, R.id.alertButtonLayout, "field 'alertButtonLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.alertButton, "field 'alertButton' and method 'onAlertButtonTouch'");
    target.alertButton = Utils.castView(view, R.id.alertButton, "field 'alertButton'", FrameLayout.class);
    view2131296283 = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onAlertButtonTouch(p0, p1);
      }
    });
    target.alertButtonImage = Utils.findRequiredViewAsType(source, R.id.alertButtonImage, "field 'alertButtonImage'", ImageView.class);
    target.alertButtonText = Utils.findRequiredViewAsType(source, R.id.alertButtonText, "field 'alertButtonText'", TextView.class);
    target.templatePicker = Utils.findRequiredViewAsType(source, R.id.templatePicker, "field 'templatePicker'", RecyclerView.class);
    target.alertStatusView = Utils.findRequiredViewAsType(source, R.id.alertStatusView, "field 'alertStatusView'", TextView.class);
    target.alertStatusLayout = Utils.findRequiredViewAsType(source, R.id.alertStatusLayout, "field 'alertStatusLayout'", LinearLayout.class);
    target.mainLayoutView = Utils.findRequiredViewAsType(source, R.id.alertPanelMainLayoutView, "field 'mainLayoutView'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.templatePickerBackButton, "field 'templatePickerBackButton' and method 'templatePickerBackClick'");
    target.templatePickerBackButton = Utils.castView(view, R.id.templatePickerBackButton, "field 'templatePickerBackButton'", LinearLayout.class);
    view2131296454 = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap calls
    // templatePickerBackClick once instead of twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.templatePickerBackClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.templatePickerForwardButton, "field 'templatePickerForwardButton' and method 'templatePickerForwardClick'");
    target.templatePickerForwardButton = Utils.castView(view, R.id.templatePickerForwardButton, "field 'templatePickerForwardButton'", LinearLayout.class);
    view2131296455 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.templatePickerForwardClick();
      }
    });
    target.alertExtraButtonsLayout = Utils.findRequiredViewAsType(source, R.id.alertExtraButtonsLayout, "field 'alertExtraButtonsLayout'", LinearLayout.class);
    target.alertInfoButtonLayout = Utils.findRequiredViewAsType(source, R.id.alertInfoButtonLayout, "field 'alertInfoButtonLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.alertInfoButton, "field 'alertInfoButton' and method 'onAlertInfoButtonClick'");
    target.alertInfoButton = Utils.castView(view, R.id.alertInfoButton, "field 'alertInfoButton'", ImageView.class);
    view2131296288 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAlertInfoButtonClick();
      }
    });
    target.alertStatusCheckButtonLayout = Utils.findRequiredViewAsType(source, R.id.alertStatusCheckButtonLayout, "field 'alertStatusCheckButtonLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.alertStatusCheckButton, "field 'alertStatusCheckButton' and method 'onAlertStatusCheckButtonClick'");
    target.alertStatusCheckButton = Utils.castView(view, R.id.alertStatusCheckButton, "field 'alertStatusCheckButton'", ImageView.class);
    view2131296292 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAlertStatusCheckButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AlertPanelActivity target = this.target;
    // Clearing target before touching anything else makes a second unbind fail with this exception
    // instead of running on already cleared state.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the activity's references to the bound views; any handler that reads these fields
    // after unbind sees null.
    target.toolbar = null;
    target.bottomBar = null;
    target.alertProgressBar = null;
    target.alertButtonLayout = null;
    target.alertButton = null;
    target.alertButtonImage = null;
    target.alertButtonText = null;
    target.templatePicker = null;
    target.alertStatusView = null;
    target.alertStatusLayout = null;
    target.mainLayoutView = null;
    target.templatePickerBackButton = null;
    target.templatePickerForwardButton = null;
    target.alertExtraButtonsLayout = null;
    target.alertInfoButtonLayout = null;
    target.alertInfoButton = null;
    target.alertStatusCheckButtonLayout = null;
    target.alertStatusCheckButton = null;

    // Each anonymous listener holds the activity, so removing them stops the views from keeping it
    // reachable; the retained view field is cleared next.
    view2131296297.setOnTouchListener(null);
    view2131296297 = null;
    view2131296283.setOnTouchListener(null);
    view2131296283 = null;
    view2131296454.setOnClickListener(null);
    view2131296454 = null;
    view2131296455.setOnClickListener(null);
    view2131296455 = null;
    view2131296288.setOnClickListener(null);
    view2131296288 = null;
    view2131296292.setOnClickListener(null);
    view2131296292 = null;
  }
}
