// 替身：百度移动广告 SDK（com.baidu.mobads）的横幅广告回调，只含 MainActivity 实现的方法。
package com.baidu.mobads;

import org.json.JSONObject;

public interface AdViewListener {

	void onAdSwitch();

	void onAdShow(JSONObject info);

	void onAdReady(AdView adView);

	void onAdFailed(String reason);

	void onAdClick(JSONObject info);
}
