package com.sina.picture.view;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host artifact: Robolectric's own ViewAnimator shadow keeps the shown child in a field of its
 * own, so ViewSwitcher.getNextView (which reads the real one) always answers the second child.
 * This shadow leaves every ViewAnimator method to the real code, as on a device.
 */
@Implements(ViewAnimator.class)
public class DeviceViewAnimatorShadow extends ShadowViewGroup {
}
