// 替身：百度移动广告 SDK（com.baidu.mobads）的 BaiduManager。真正的 SDK 无处可取，这里只留 MainActivity 调用的成员，不连接任何广告服务。
package com.baidu.mobads;

import android.content.Context;

public class BaiduManager {

	public static void init(Context context) {
	}
}
