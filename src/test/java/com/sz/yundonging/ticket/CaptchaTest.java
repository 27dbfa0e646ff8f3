/*
 * Runs MainActivity's captcha screen end to end against a local HTTPS server process, which is
 * started before each test and destroyed after it. Tests act by clicking views or sending touches,
 * then poll through waitFor. waitFor sleeps and drains the main looper until the expected UI
 * change shows. refresh and waitForPicture return the Bitmap on screen, tap turns picture
 * coordinates into a screen touch, and submit waits for the count text to change.
 */
package com.sz.yundonging.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 验证码的刷新、点选、提交，对着 stubs/kyfw 里的 12306 替身服务器（自己的 JVM，本机 443 端口） */
@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {

	private Process mServer;
	private MainActivity mActivity;
	private ImageView mYanImg;
	private TextView mNotify, mTvCount, mTvTime;

	@Before
	public void setUp() throws Exception {
		// Starts the server in Java source-file mode, passing the keystore path and password from
		// system properties. stderr is merged into stdout so that startup errors show up in the
		// read loop below.
		mServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/kyfw/PasscodeServer.java",
				System.getProperty("kyfw.keystore"), System.getProperty("kyfw.password")).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(mServer.getInputStream()));
		String line;
		// Blocks until the server prints its "listening" line and echoes any earlier output. If
		// the process dies first, readLine returns null and the assert fails; without this wait
		// the first refresh could hit a closed port.
		while ((line = out.readLine()) != null && !line.startsWith("listening"))
			System.out.println(line);
		assertTrue("替身服务器没有启动", line != null);

		mActivity = MainActivityTest.start();
		mYanImg = (ImageView) mActivity.findViewById(R.id.id_yanzheng_img);
		mNotify = (TextView) mActivity.findViewById(R.id.id_notify);
		mTvCount = (TextView) mActivity.findViewById(R.id.id_count);
		mTvTime = (TextView) mActivity.findViewById(R.id.id_time);
	}

	@After
	public void stopServer() throws Exception {
		mServer.destroy();
		// Waiting for the process to exit frees the port before the next test starts its own
		// server. Some tests also call this method early, which makes the @After call repeat it on
		// an exited process.
		mServer.waitFor();
	}

	@Test
	public void refreshShowsThePicture() throws Exception {
		Bitmap picture = refresh();
		// These are the dimensions the server draws its picture at.
		assertEquals(293, picture.getWidth());
		assertEquals(190, picture.getHeight());
		assertEquals(View.GONE, mNotify.getVisibility());
	}

	@Test
	public void refreshWithServerDownSaysFetchFail() throws Exception {
		stopServer();
		mActivity.findViewById(R.id.id_refresh).performClick();
		String fail = mActivity.getString(R.string.fetch_fail);
		waitFor(() -> mNotify.getText().toString().equals(fail));
		assertEquals(View.VISIBLE, mNotify.getVisibility());
	}

	@Test
	public void tapInsideAddsMarkerOutsideNone() throws Exception {
		refresh();
		ViewGroup parent = (ViewGroup) mActivity.findViewById(R.id.activity_rel);
		int views = parent.getChildCount();
		// (146, 100) lies inside the 293×190 picture, while (146, 300) lies below it and must add
		// nothing.
		tap(146, 100);
		assertEquals(views + 1, parent.getChildCount());
		tap(146, 300);
		assertEquals(views + 1, parent.getChildCount());
		for (int i = 0; i < 12; i++)
			tap(146, 100);
		// The first tap plus 12 more gives 13 inside taps but only views + 10 children, so this
		// asserts a cap of ten markers.
		assertEquals(views + 10, parent.getChildCount());
	}

	@Test
	public void submitRightAnswerCountsRight() throws Exception {
		Bitmap picture = refresh();
		// Samples the middle of the 30-pixel prompt band at the top of the picture.
		int prompt = picture.getPixel(146, 15);
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 4; col++) {
				// This gives the centre of each tile: x = 0, 73, 146, 219 plus 36, i.e. 36, 109,
				// 182, 255. Tiles are (190 − 30) / 2 = 80 tall, so y is 70 for the top row and 150
				// for the bottom row.
				int x = col * 293 / 4 + 36, y = 30 + row * 80 + 40;
				if (picture.getPixel(x, y) == prompt)
					tap(x, y);
			}
		}
		submit();
		assertEquals(mActivity.getString(R.string.count) + "1/1", mTvCount.getText().toString());
		// Pattern.quote keeps regex characters in the label literal. The time must be the label
		// followed by seconds with two decimals, e.g. "…3.27".
		assertTrue(mTvTime.getText().toString().matches(Pattern.quote(mActivity.getString(R.string.time)) + "\\d+\\.\\d\\d"));
		// A fresh picture is loaded after each submit. assertNotSame compares Bitmap identity, not
		// pixels.
		assertNotSame(picture, waitForPicture());
	}

	@Test
	public void submitWrongAnswerCountsTotalOnly() throws Exception {
		Bitmap picture = refresh();
		// Submitting with no taps is always wrong, because the server forces at least one answer
		// tile per picture.
		submit();
		assertEquals(mActivity.getString(R.string.count) + "0/1", mTvCount.getText().toString());
		assertNotSame(picture, waitForPicture());
	}

	@Test
	public void submitWithServerDownToastsNetworkError() throws Exception {
		refresh();
		stopServer();
		mActivity.findViewById(R.id.id_submit).performClick();
		waitFor(() -> "网络异常，提交失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void submitWithoutPictureToastsDataError() throws Exception {
		// No picture has been fetched here, so the submit must be refused without counting a try:
		// the total stays 0.
		mActivity.findViewById(R.id.id_submit).performClick();
		waitFor(() -> "数据异常".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(mActivity.getString(R.string.count) + "0/0", mTvCount.getText().toString());
	}

	private Bitmap refresh() throws Exception {
		mActivity.findViewById(R.id.id_refresh).performClick();
		return waitForPicture();
	}

	private Bitmap waitForPicture() throws Exception {
		// A hidden notify view is taken as the sign that a picture has loaded.
		waitFor(() -> mNotify.getVisibility() == View.GONE);
		return ((BitmapDrawable) mYanImg.getDrawable()).getBitmap();
	}

	private void submit() throws Exception {
		String before = mTvCount.getText().toString();
		mActivity.findViewById(R.id.id_submit).performClick();
		// If the count never changes, for instance because the submit ends in a toast, waitFor
		// fails the test.
		waitFor(() -> !mTvCount.getText().toString().equals(before));
	}

	/** 在图片坐标 (x, y) 处点一下；设备给出的是屏幕坐标，内容区从显示高度减去内容高度处开始 */
	private void tap(int x, int y) {
		Point display = new Point();
		mActivity.getWindowManager().getDefaultDisplay().getSize(display);
		int top = display.y - mActivity.findViewById(android.R.id.content).getHeight();
		// The 293-pixel picture is scaled to the view's width. For a 586-pixel view the scale is
		// 2, so picture point (146, 100) lands 292, 200 from the view's corner.
		float scale = mYanImg.getWidth() / 293f;
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, mYanImg.getLeft() + x * scale, top + mYanImg.getTop() + y * scale, 0);
		// The event goes straight to the activity's onTouchEvent, not through view dispatch.
		mActivity.onTouchEvent(event);
		event.recycle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 200 times, 50 ms apart (about 10 s). idle runs main-looper tasks posted by
		// background threads so their results reach the views.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks again after the loop so that a timeout fails the test instead of passing
		// silently.
		assertTrue(done.getAsBoolean());
	}
}
