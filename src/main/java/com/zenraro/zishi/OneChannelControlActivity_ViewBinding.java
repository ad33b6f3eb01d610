/*
 * Looks up every view that OneChannelControlActivity needs inside a given root view and stores
 * each one in a field of the activity. It also wires the back button to myBack, and unbind later
 * reverses all of this. The activity's layout must already be set when the constructor runs,
 * because every lookup is required and fails when an id is absent or the view has the wrong type.
 * The binding keeps the target and the back button view only so that unbind can clear them.
 */
package com.zenraro.zishi;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenraro.zishi.view.CircleProgressBar;
import com.zenraro.zishi.view.WaveProgressBar;
import com.zenraro.zishi.view.tickseekbar.TickSeekBar;

public class OneChannelControlActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared to null by unbind. A null value here is how unbind detects
   * a second call.
   */
  private OneChannelControlActivity target;

  /**
   * Held only so unbind can remove the click listener installed on it. The other views need
   * nothing beyond having their fields nulled.
   */
  private View returnBtnView;

  @UiThread
  public OneChannelControlActivity_ViewBinding(OneChannelControlActivity target) {
    // Uses the window's decor view as the search root. The activity's content view must therefore
    // already be set, or every required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OneChannelControlActivity_ViewBinding(final OneChannelControlActivity target,
      View source) {
    this.target = target;

    View view;
    // This description string appears in the exception raised when R.id.returnBtn is missing. It
    // names both the field and the method bound to this view.
    view = Utils.findRequiredView(source, R.id.returnBtn, "field 'mBackView' and method 'myBack'");
    // castView checks that the found view is a LinearLayout before the assignment, and fails with
    // the same kind of descriptive error if it is not.
    target.mBackView = Utils.castView(view, R.id.returnBtn, "field 'mBackView'", LinearLayout.class);
    returnBtnView = view;
    // The debouncing listener filters rapid repeated taps, so one burst of clicks does not run
    // myBack more than once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.myBack();
      }
    });
    // Each findRequiredViewAsType call does the lookup and the type check together. The class
    // argument must match the field's declared type, or binding fails at construction.
    target.mTimeProgressBar = Utils.findRequiredViewAsType(source, R.id.one_time_progress, "field 'mTimeProgressBar'", CircleProgressBar.class);
    target.mModeTitleView = Utils.findRequiredViewAsType(source, R.id.one_tv_mode_tittle, "field 'mModeTitleView'", TextView.class);
    target.mTotleTimeView = Utils.findRequiredViewAsType(source, R.id.one_tv_total_time, "field 'mTotleTimeView'", TextView.class);
    target.mIntensityView = Utils.findRequiredViewAsType(source, R.id.one_tv_intensity, "field 'mIntensityView'", TextView.class);
    target.mBatteryView = Utils.findRequiredViewAsType(source, R.id.one_iv_battery, "field 'mBatteryView'", ImageView.class);
    target.mBatteryTextView = Utils.findRequiredViewAsType(source, R.id.one_iv_battery_txt, "field 'mBatteryTextView'", TextView.class);
    target.mModeAutoLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_mode_auto, "field 'mModeAutoLayout'", LinearLayout.class);
    target.mModeBurningLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_mode_burning, "field 'mModeBurningLayout'", LinearLayout.class);
    target.mModeRelexLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_mode_relex, "field 'mModeRelexLayout'", LinearLayout.class);
    target.mModeShapingLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_mode_shaping, "field 'mModeShapingLayout'", LinearLayout.class);
    target.mModeMassageLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_mode_massage, "field 'mModeMassageLayout'", LinearLayout.class);
    target.mModeAerobicLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_mode_aerobic, "field 'mModeAerobicLayout'", LinearLayout.class);
    target.mIntensityDecreaseButton = Utils.findRequiredViewAsType(source, R.id.one_btn_intensity_decrease, "field 'mIntensityDecreaseButton'", ImageButton.class);
    target.mIntensityIncreaseButton = Utils.findRequiredViewAsType(source, R.id.one_btn_intensity_increase, "field 'mIntensityIncreaseButton'", ImageButton.class);
    target.mTimeDecreaseButton = Utils.findRequiredViewAsType(source, R.id.one_btn_time_decrease, "field 'mTimeDecreaseButton'", ImageButton.class);
    target.mTimeIncreaseButton = Utils.findRequiredViewAsType(source, R.id.one_btn_time_increase, "field 'mTimeIncreaseButton'", ImageButton.class);
    target.mTimeSeekBar = Utils.findRequiredViewAsType(source, R.id.one_tsb_time_control, "field 'mTimeSeekBar'", TickSeekBar.class);
    target.mIntensitySeekBar = Utils.findRequiredViewAsType(source, R.id.one_tsb_intensity_control, "field 'mIntensitySeekBar'", WaveProgressBar.class);
    target.mStartLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_start_layout, "field 'mStartLayout'", FrameLayout.class);
    target.mStopLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_stop_layout, "field 'mStopLayout'", FrameLayout.class);
    target.mStopView = Utils.findRequiredViewAsType(source, R.id.one_tv_stop, "field 'mStopView'", ImageView.class);
    target.smsTimeLeft = Utils.findRequiredViewAsType(source, R.id.smsTimeLeft, "field 'smsTimeLeft'", TextView.class);
    // Bound without a type check, so any View under this id is accepted.
    target.mAgreementLayout = Utils.findRequiredView(source, R.id.control_agreement_layout, "field 'mAgreementLayout'");
    target.mAgreementContent = Utils.findRequiredViewAsType(source, R.id.control_agreement_content, "field 'mAgreementContent'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OneChannelControlActivity target = this.target;
    // Bindings can be cleared only once per instance, and a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so this binding is already marked as used even if a
    // later step fails.
    this.target = null;

    // Nulling every field drops the activity's references to its views. The activity must not use
    // these fields after unbind.
    target.mBackView = null;
    target.mTimeProgressBar = null;
    target.mModeTitleView = null;
    target.mTotleTimeView = null;
    target.mIntensityView = null;
    target.mBatteryView = null;
    target.mBatteryTextView = null;
    target.mModeAutoLayout = null;
    target.mModeBurningLayout = null;
    target.mModeRelexLayout = null;
    target.mModeShapingLayout = null;
    target.mModeMassageLayout = null;
    target.mModeAerobicLayout = null;
    target.mIntensityDecreaseButton = null;
    target.mIntensityIncreaseButton = null;
    target.mTimeDecreaseButton = null;
    target.mTimeIncreaseButton = null;
    target.mTimeSeekBar = null;
    target.mIntensitySeekBar = null;
    target.mStartLayout = null;
    target.mStopLayout = null;
    target.mStopView = null;
    target.smsTimeLeft = null;
    target.mAgreementLayout = null;
    target.mAgreementContent = null;

    // The listener captures the activity, so it is detached here to stop the view from keeping the
    // activity reachable.
    returnBtnView.setOnClickListener(null);
    returnBtnView = null;
  }
}
