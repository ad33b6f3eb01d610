/*
 * Fills OneChannelLauncher's four view fields from a root view and clears them again on unbind.
 * The one-argument constructor searches the window's decor view, so the content view must be set
 * first. Each lookup is required and fails on a missing id, and the list and text views are also
 * type-checked. unbind may run only once, because it throws when the target is already cleared.
 */
package com.zenraro.zishi;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class OneChannelLauncher_ViewBinding implements Unbinder {
  private OneChannelLauncher target;

  @UiThread
  public OneChannelLauncher_ViewBinding(OneChannelLauncher target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OneChannelLauncher_ViewBinding(OneChannelLauncher target, View source) {
    this.target = target;

    target.mDevicesList = Utils.findRequiredViewAsType(source, R.id.devices_list, "field 'mDevicesList'", ListView.class);
    target.mSplashLayout = Utils.findRequiredView(source, R.id.splash_layout, "field 'mSplashLayout'");
    target.mAgreementLayout = Utils.findRequiredView(source, R.id.agreement_layout, "field 'mAgreementLayout'");
    target.mAgreementContent = Utils.findRequiredViewAsType(source, R.id.agreement_content, "field 'mAgreementContent'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OneChannelLauncher target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDevicesList = null;
    target.mSplashLayout = null;
    target.mAgreementLayout = null;
    target.mAgreementContent = null;
  }
}
