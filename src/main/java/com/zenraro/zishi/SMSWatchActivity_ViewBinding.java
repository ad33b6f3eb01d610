/*
 * Looks up each view this binding needs in the SMSWatchActivity layout by id, stores it in the
 * matching activity field, and sets those fields back to null on unbind. The one-argument
 * constructor searches the window's decor view. The two-argument constructor accepts any root view
 * and does the lookups. Utils.findRequiredViewAsType throws if an id is absent or its view is not
 * of the requested class, and the quoted field name goes into that error message. unbind may run
 * only once for each binding.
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
import butterknife.internal.Utils;

import com.zenraro.zishi.view.CircleProgressBar;
import com.zenraro.zishi.view.WaveProgressBar;
import com.zenraro.zishi.view.tickseekbar.TickSeekBar;

public class SMSWatchActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only while bound; unbind sets it to null, and that null is how a second unbind is
   * detected.
   */
  private SMSWatchActivity target;

  @UiThread
  public SMSWatchActivity_ViewBinding(SMSWatchActivity target) {
    // The decor view is the root of the whole window, so setContentView must already have run, or
    // every lookup below fails.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SMSWatchActivity_ViewBinding(SMSWatchActivity target, View source) {
    this.target = target;

    // Each class argument must match the layout's view: mIntensitySeekBar expects a
    // WaveProgressBar and mStopLayout a LinearLayout, while the other layouts are FrameLayouts. A
    // mismatch throws when the binding is built, not later when the field is used.
    target.mTimeProgressBar = Utils.findRequiredViewAsType(source, R.id.one_time_progress, "field 'mTimeProgressBar'", CircleProgressBar.class);
    target.mModeTitleView = Utils.findRequiredViewAsType(source, R.id.one_tv_mode_tittle, "field 'mModeTitleView'", TextView.class);
    target.mTotleTimeView = Utils.findRequiredViewAsType(source, R.id.one_tv_total_time, "field 'mTotleTimeView'", TextView.class);
    target.mIntensityView = Utils.findRequiredViewAsType(source, R.id.one_tv_intensity, "field 'mIntensityView'", TextView.class);
    target.mBatteryView = Utils.findRequiredViewAsType(source, R.id.one_iv_battery, "field 'mBatteryView'", ImageView.class);
    target.mModeAutoLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_mode_auto, "field 'mModeAutoLayout'", FrameLayout.class);
    target.mModeBurningLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_mode_burning, "field 'mModeBurningLayout'", FrameLayout.class);
    target.mModeRelexLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_mode_relex, "field 'mModeRelexLayout'", FrameLayout.class);
    target.mModeShapingLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_mode_shaping, "field 'mModeShapingLayout'", FrameLayout.class);
    target.mModeMassageLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_mode_massage, "field 'mModeMassageLayout'", FrameLayout.class);
    target.mModeAerobicLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_mode_aerobic, "field 'mModeAerobicLayout'", FrameLayout.class);
    target.mIntensityDecreaseButton = Utils.findRequiredViewAsType(source, R.id.one_btn_intensity_decrease, "field 'mIntensityDecreaseButton'", ImageButton.class);
    target.mIntensityIncreaseButton = Utils.findRequiredViewAsType(source, R.id.one_btn_intensity_increase, "field 'mIntensityIncreaseButton'", ImageButton.class);
    target.mTimeDecreaseButton = Utils.findRequiredViewAsType(source, R.id.one_btn_time_decrease, "field 'mTimeDecreaseButton'", ImageButton.class);
    target.mTimeIncreaseButton = Utils.findRequiredViewAsType(source, R.id.one_btn_time_increase, "field 'mTimeIncreaseButton'", ImageButton.class);
    target.mTimeSeekBar = Utils.findRequiredViewAsType(source, R.id.one_tsb_time_control, "field 'mTimeSeekBar'", TickSeekBar.class);
    target.mIntensitySeekBar = Utils.findRequiredViewAsType(source, R.id.one_tsb_intensity_control, "field 'mIntensitySeekBar'", WaveProgressBar.class);
    target.mStartLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_start_layout, "field 'mStartLayout'", FrameLayout.class);
    target.mStopLayout = Utils.findRequiredViewAsType(source, R.id.one_fl_stop_layout, "field 'mStopLayout'", LinearLayout.class);
    target.mPauseResumeView = Utils.findRequiredViewAsType(source, R.id.one_tv_pause_resume, "field 'mPauseResumeView'", TextView.class);
    target.mStopView = Utils.findRequiredViewAsType(source, R.id.one_tv_stop, "field 'mStopView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reads the target and clears the field before releasing the views, so a repeated call finds
    // null and throws instead of running twice.
    SMSWatchActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the activity's references to the views; after this, any use of
    // these fields in the activity gets null.
    target.mTimeProgressBar = null;
    target.mModeTitleView = null;
    target.mTotleTimeView = null;
    target.mIntensityView = null;
    target.mBatteryView = null;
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
    target.mPauseResumeView = null;
    target.mStopView = null;
  }
}
