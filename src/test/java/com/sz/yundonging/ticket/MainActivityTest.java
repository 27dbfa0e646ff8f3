/*
 * Checks MainActivity's state at start-up, the confirm dialog on the back key and the ad banner,
 * all under Robolectric. start is also used by CaptchaTest, so both test classes get a resumed,
 * visible activity that has window focus.
 */
package com.sz.yundonging.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** 像设备那样启动：创建、显示，再让窗口获得焦点（Robolectric 不会自己发送） */
	static MainActivity start() {
		// setup drives the activity through create, start, resume and becoming visible.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onWindowFocusChanged(true);
		return activity;
	}

	@Test
	public void openTheApp() {
		MainActivity activity = start();
		TextView notify = (TextView) activity.findViewById(R.id.id_notify);
		assertEquals(activity.getString(R.string.code), notify.getText().toString());
		assertEquals(activity.getString(R.string.count) + "0/0", ((TextView) activity.findViewById(R.id.id_count)).getText().toString());

		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		ViewGroup.LayoutParams lp = activity.findViewById(R.id.id_yanzheng_img).getLayoutParams();
		// The image view must be the display width minus 20, with its height truncated to 0.648 of
		// that, close to the picture's 190/293. For a 480-pixel display that is 460 × 298.
		assertEquals(size.x - 20, lp.width);
		assertEquals((int) ((size.x - 20) * 0.648), lp.height);
	}

	@Test
	public void backKeyAsksBeforeQuitting() {
		MainActivity activity = start();
		// Sending the key through dispatchKeyEvent lets the activity's own key handling see it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// idle runs the work posted by the button click before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The positive button confirms the quit, so the activity must then be finishing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adBannerIsAdded() {
		MainActivity activity = start();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The banner is expected to be the last child of the content view, stretched to full
		// width.
		View banner = content.getChildAt(content.getChildCount() - 1);
		assertTrue(banner instanceof AdView);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
		boolean failed = false;
		// The AdView on the test classpath calls onAdFailed once it is attached. A log line
		// starting with "onAdFailed" shows that the activity set a listener and logs that
		// callback.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			failed |= item.msg.startsWith("onAdFailed");
		assertTrue(failed);
	}
}
