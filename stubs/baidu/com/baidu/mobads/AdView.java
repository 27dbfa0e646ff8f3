// 替身：百度移动广告 SDK（com.baidu.mobads）的横幅广告视图。它是一个空视图，不请求也不展示广告：放进窗口时告诉监听者没有广告。
package com.baidu.mobads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	private AdViewListener mListener;

	public AdView(Context context, String adPlaceId) {
		super(context);
	}

	public void setListener(AdViewListener listener) {
		mListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mListener != null)
			mListener.onAdFailed("替身 SDK 不提供广告");
	}
}
