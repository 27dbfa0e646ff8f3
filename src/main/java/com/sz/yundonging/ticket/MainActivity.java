/*
 * Runs a practice screen for image captchas: a worker thread downloads a captcha picture over
 * HTTPS, the user taps points on it, and a second worker thread posts those points to a check
 * endpoint, then counts right answers and shows the elapsed time. The worker threads never touch
 * views; they post Messages to mHandler, whose codes 0 and -1 report a download, 1 records the
 * image bounds and starts the timer, and 2 and 3 report a check. onWindowFocusChanged must run
 * before taps are mapped, because it sizes the image view and sets mHeight and mScreenPercent,
 * which onTouchEvent uses to turn raw screen taps into image coordinates. Each parsed check result
 * starts the next download, so a round goes fetch, tap, submit, repeat.
 */
package com.sz.yundonging.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.BaiduManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private Context mContext;
	private String TAG = "test";
	private RelativeLayout mRelParent;
	private ImageView mYanImg;
	private Button mRefreshBt,mCommitBt;
	private TextView mNotify,mTvCount,mTvTime;
	/**
	 * Start of the current round in epoch milliseconds, set when case 1 handles a new image;
	 * parseJson subtracts it from the current time to show how long solving took.
	 */
	private static long mTimeMillis = 0;
	/**
	 * Changed only in parseJson, so a check that fails on the network (case 2) changes neither
	 * count.
	 */
	private int mRightCount,mTotalCount;//正确数，总数
	
	private boolean mIsSleep=false;//是否睡眠
	
	private double mImagePercent=0.648;//图片高度占宽度的比例
	private int mYanWidth;//验证码宽度
	private int mYanHeight;//验证码的高度
	private int mD3Height;//区域3的高度
	
	private int mParentWidth,mParentHeight;//父控件宽度、高度
	private int mImageX,mImageY;//图片控件左侧所处的位置，上部所处的位置
	private int mImageWidth,mImageHeight;//图片控件的宽度和高度
	
	/**
	 * Stays empty until case 1 fills it, and Rect.contains returns false for an empty rect, so
	 * taps made before the first image arrives are ignored.
	 */
	private Rect mRect=new Rect();//图片验证码区域所在的矩形
	 AdView adView ;
	
	/**
	 * Display height minus content-view height; it is subtracted from raw touch Y to get Y in
	 * layout coordinates, and it stays 0 until the window first gains focus.
	 */
	private int mHeight=0;
	/**
	 * Displayed image width divided by 293, set on focus; tap offsets are divided by it to scale
	 * them down.
	 */
	private double mScreenPercent;
	/**
	 * Point for each accepted tap, in tap order, index-aligned with the markers in mImageList;
	 * requestImage clears both lists together.
	 */
	private List<Point> mPointList=new ArrayList<Point>();
	private List<ImageView> mImageList=new ArrayList<ImageView>();
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mContext=this;
		
		mRelParent=(RelativeLayout) findViewById(R.id.activity_rel);
		mYanImg=(ImageView) findViewById(R.id.id_yanzheng_img);
		mRefreshBt=(Button) findViewById(R.id.id_refresh);
		mCommitBt=(Button) findViewById(R.id.id_submit);
		mNotify=(TextView) findViewById(R.id.id_notify);
		mTvCount=(TextView) findViewById(R.id.id_count);
		mTvTime=(TextView) findViewById(R.id.id_time);
		
		mNotify.setText(getResources().getString(R.string.code));
		mTvCount.setText(getResources().getString(R.string.count)+String.valueOf(mRightCount)+"/"+String.valueOf(mTotalCount));
		
		mRefreshBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestImage(true);
			}
		});
		
		mCommitBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Copies the points so that taps made while the request runs do not change what is
				// sent.
				final List<Point> pointList=new ArrayList<Point>(mPointList);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						String url="https://kyfw.12306.cn/otn/passcodeNew/checkRandCodeAnsyn";
						// The return value, 0 or -1, is only logged; the outcome reaches the UI
						// through mHandler messages 2 and 3.
						int ret=requestCheck(url, pointList);
						Log.d(TAG, "ret:"+ret);
					}
				}).start();
			}
		});
		
		BaiduManager.init(this);
    	 String adPlaceId = "YOUR_AD_PLACE_ID";   
    	 adView = new AdView(this, adPlaceId);
    	 adView.setListener(new AdViewListener() {
			
			@Override
			public void onAdSwitch() {
				Log.w("", "onAdSwitch");
			}
			
		    @Override
			public void onAdShow(JSONObject info) {  
		        Log.w("", "onAdShow " + info.toString());
		    }
		    
		    @Override
			public void onAdReady(AdView adView) {
		        Log.w("", "onAdReady " + adView);
		    }
		    
		    @Override
			public void onAdFailed(String reason) {
		        Log.w("", "onAdFailed " + reason);
		    }
		    
		    @Override
			public void onAdClick(JSONObject info) {
		        Log.w("", "onAdClick " + info.toString());
		    }
			public void onVideoStart() {
		        Log.w("", "onVideoStart");
			}
		    public void onVideoFinish(){
		        Log.w("", "onVideoFinish");
		    }
		    
		});
    	 
    	  // Full width and its own height, aligned to the bottom, then added as a second content
    	  // view over the main layout.
    	  RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	  rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
          addContentView(adView, rllp);
		 
	}

	/**
	 * Hides and drops the old markers and points, shows a loading picture and text, then downloads
	 * a new image off the main thread; with isSleep true the worker first waits one second. Called
	 * from the refresh button and after each parsed check result.
	 */
	public void requestImage(boolean isSleep){
		mIsSleep=isSleep;
		for(int i=0;i<mImageList.size();i++){
			mImageList.get(i).setVisibility(View.GONE);
		}
		mImageList.clear();
		mPointList.clear();
		mYanImg.setImageResource(R.drawable.dialog_loading_bg);
		mNotify.setText(mContext.getResources().getString(R.string.code_fetch));
		mNotify.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The query ends with a random decimal from getRandomNumber, so each request URL
				// differs.
				String url="https://kyfw.12306.cn/otn/passcodeNew/getPassCodeNew?module=login&rand=sjrand&"+getRandomNumber();
				Log.d("test", "url:"+url);
				try {
					if(mIsSleep)
						Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				returnBitMap(url);
			}
		}).start();
	}
	
	/**
	 * Runs on the worker thread. A non-200 status or an undecodable body leaves bitmap null, which
	 * is still sent as message 0 and turned into -1 by the handler; only the caught exceptions
	 * send -1 directly.
	 */
	public Bitmap returnBitMap(String url) {
		Bitmap bitmap = null;
		 final HttpGet getRequest = new HttpGet(url); 

		    try {
		        HttpResponse response = HttpClientHelper.getHttpClient().execute(getRequest);
		        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  //返回状态为200
		            HttpEntity entity = response.getEntity();
		            InputStream is = entity.getContent();
		            bitmap = BitmapFactory.decodeStream(is);
		            is.close();
		        }
		    } catch (ClientProtocolException e) {
		        e.printStackTrace();
		        Log.d(TAG, "download img fail");
		        mHandler.sendEmptyMessage(-1);
		        return bitmap;
		    } catch (IOException e) {
		        e.printStackTrace();
		        mHandler.sendEmptyMessage(-1);
		        return bitmap;
		    }
		    Message msg=new Message();
		    msg.what=0;
		    msg.obj=bitmap;
		    mHandler.sendMessage(msg);
		    Log.d(TAG, "download img success");
		    return bitmap;
		 }
	
	/**
	 * Joins the points as x,y pairs into one comma list, e.g. (10,20),(30,40) gives "10,20,30,40,"
	 * trimmed to "10,20,30,40"; an empty list sends an empty randCode. The body is read whatever
	 * the status code, with lines joined by the platform separator, and sent as message 3; any
	 * caught exception sends message 2 and returns -1.
	 */
	public int requestCheck(String url,List<Point> pointList){

		String point="";
		StringBuffer sb=new StringBuffer("");
		for(int i=0;i<pointList.size();i++){
			point+=pointList.get(i).x;
			point+=",";
			point+=pointList.get(i).y;
			point+=",";
		}
		String point1 = "";
		if (!point.equals(""))
		{
			//Note:去掉点坐标后最后一位的“,”
			point1 = point.substring(0, point.length() - 1);
		}
		Log.d(TAG, "point1:"+point1);

		HttpPost request = new HttpPost(url);
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("randCode", point1)); 
		parameters.add(new BasicNameValuePair("rand", "sjrand"));  
		try {
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters);
			request.setEntity(formEntity);
			HttpResponse response = HttpClientHelper.getHttpClient().execute(request);  
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));  
			
			String NL = System.getProperty("line.separator");  
			String line = null; 
			while ((line = in.readLine()) != null) {  
				sb.append(line + NL);  
			}  
			in.close(); 
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.d(TAG, "check fail");
			mHandler.sendEmptyMessage(2);
			return -1;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d(TAG, "check fail");
			mHandler.sendEmptyMessage(2);
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "check fail");
			mHandler.sendEmptyMessage(2);
			return -1;
		}  
		String result = sb.toString(); 
		
		Message msg=new Message();
		msg.what=3;
		msg.obj=result;
		mHandler.sendMessage(msg);
		return 0;
	}

	/**
	 * Created as a field, so it binds to the looper of the thread that constructs the activity,
	 * the main thread, which lets results from the worker threads update views.
	 */
	Handler mHandler=new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				Log.d(TAG, "downlaod img success "+msg.what);
				Bitmap b=(Bitmap) msg.obj;
				if(b==null)
				{
					// A null bitmap is handled the same way as a failed download.
					mHandler.sendEmptyMessage(-1);
				}
				else{
					mYanImg.setImageBitmap(b);
					mNotify.setVisibility(View.GONE);
					// Case 1 then records the image view's bounds and starts the round timer.
					mHandler.sendEmptyMessage(1);
				}
				break;
			case -1:
				Log.d(TAG, "downlaod img fail "+msg.what);
				mNotify.setText(mContext.getResources().getString(R.string.fetch_fail));
				break;
			case 1 :
				mImageX=mYanImg.getLeft();
				mImageY=mYanImg.getTop();
				Log.d("test", "x++++:"+mImageX);
				Log.d("test", "y++++:"+mImageY);
				mImageHeight=mYanImg.getHeight();
				mImageWidth=mYanImg.getWidth();
				
				Log.d("test", "width+++:"+mYanImg.getWidth());
				Log.d("test", "height+++:"+mYanImg.getHeight());
				 
				// mRect is the tap target in layout coordinates; isInRect compares it with raw Y
				// minus mHeight.
				mRect.left=mImageX;
				mRect.top=mImageY;
				mRect.right=mImageX+mImageWidth;
				mRect.bottom=mImageY+mImageHeight;
				
				mTimeMillis=System.currentTimeMillis();
				Log.d(TAG, "start time:"+mTimeMillis);
				
				break;
			// 校验失败
			case 2 :
				Log.d(TAG, "check fail");
				Toast.makeText(mContext, "网络异常，提交失败", Toast.LENGTH_SHORT).show();
				
				break;
			case 3:
				Log.d(TAG, "check success");
				String result=(String)msg.obj;
				// On success parseJson updates the counters and starts the next download; on false
				// the round stays as it is and only a toast is shown.
				if(parseJson(result)){
					Log.d(TAG, "parse success");
				}
				else{
					Log.d(TAG, "parse fail");
					Toast.makeText(mContext, "数据异常", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	/**
	 * Returns false when the body is not JSON or has no data object. Otherwise a data.result of
	 * "1" counts as right, and anything else, including a missing result read as an empty string,
	 * counts as wrong; the total rises in both cases.
	 */
	private boolean parseJson(String jsonString){
	     String result="";
	     try {  
	    	 
	    	 JSONObject jsonObj1 = new JSONObject(jsonString);  
	    	 JSONObject jsonObj = jsonObj1.optJSONObject("data");  
	    	 jsonObj1.optString("status");
	    	 if(jsonObj==null){
	    		 return false;
	    	 }
	    	 result=jsonObj.optString("result");
	    } catch (JSONException e) {  
	    	e.printStackTrace();
	    	return false;
	    }  

	    if(result.equals("1"))  
	    {  
	    	Log.d(TAG, "submit success");
	    	mRightCount++;
	    	mTotalCount++;
	    	mTvCount.setText(mContext.getResources().getString(R.string.count)+String.valueOf(mRightCount)+"/"+String.valueOf(mTotalCount));
	    }
	    else
	    {    
	    	Log.d(TAG, "submit fail");
	    	mTotalCount++;
	    	mTvCount.setText(mContext.getResources().getString(R.string.count)+String.valueOf(mRightCount)+"/"+String.valueOf(mTotalCount));
	    }		
		
	    // Time since case 1 started the round, e.g. 1234 ms is shown as "1.23".
	    String time=convertTime(System.currentTimeMillis()-mTimeMillis);
     	mTvTime.setText(getResources().getString(R.string.time)+time);
		
	    // 校验失败时也重新获取验证码
	    requestImage(true);
	    return true;
	}
	
	/**
	 * Keeps only the decimal digits of a random UUID's 32 hex characters, so the length varies and
	 * can be 0.
	 */
	private String digitString(){
		UUID uuid = UUID.randomUUID(); 
		String rand2=uuid.toString().replace("-", ""); 
		rand2 = rand2.replaceAll("[a-zA-Z]",""); 
		return rand2;
	}
	
	/**
	 * Appends digit strings until there are at least 16 digits, cuts them to exactly 16 and adds
	 * the prefix "0.", giving e.g. "0.4821059377160283".
	 */
	private String getRandomNumber(){
		String text=digitString();
		while(text.length()<16){
			text+=digitString();
		}
		if(text.length()>16){
			text=text.substring(0, 16);
		}
		
		return "0."+text;
	}

	/**
	 * A press inside the image area adds a marker at the tap and records its scaled point, up to
	 * 10 per image. Raw coordinates are relative to the screen, so mHeight is subtracted from Y
	 * before the comparison with mRect.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			int x1=(int) event.getRawX();
			int y1=(int) event.getRawY();
			Log.d("test", "x1+++:"+x1);
			Log.d("test", "y1+++:"+y1);
			if(isInRect(x1, y1-mHeight)){
				
				if(mImageList.size()<10){
					ImageView image=new ImageView(mContext);
					image.setBackgroundResource(R.drawable.push);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.leftMargin=x1;
					lp.topMargin=y1-mHeight;
					image.setLayoutParams(lp);
					mRelParent.addView(image);
					
					mImageList.add(image);
					
					// 换算为原始验证码图片上的坐标
					Point point=new Point();
					// Worked example with mRect.left 10, mRect.top 50, mHeight 144 and
					// mScreenPercent 3.6177: a tap at raw (200, 500) gives x = 190/3.6177 = 52 and
					// y = 306/3.6177 - 30 = 54, both truncated by the int cast.
					point.x=(int) ((x1-mRect.left)/mScreenPercent);
					point.y=(int) ((y1-mHeight-mRect.top)/mScreenPercent-30);
					Log.d("test", "point x+++:"+point.x);
					Log.d("test", "point y+++:"+point.y);
					mPointList.add(point);
				}
				
			}
		}
		
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) { 
		super.onWindowFocusChanged(hasFocus);
		// Recomputed on every focus gain. For a 1080 px wide display: mYanWidth = 1060, mYanHeight
		// = (int)(1060*0.648) = 686, a 10 px margin on each side, and mScreenPercent = 1060/293 ≈
		// 3.618.
		if (hasFocus)
		{ 
			System.out.println("second");
			StringBuilder sb = new StringBuilder(); 
			// Area two is only logged; areas one and three set the sizes.
			Dimension dimen1 = getAreaOne(this); 
			Dimension dimen2 = getAreaTwo(this); 
			Dimension dimen3 = getAreaThree(this); 
			sb.append("Area one : \n\tWidth: " + dimen1.mWidth + ";\tHeight: " 
			+ dimen1.mHeight); 
			sb.append("\nArea two: \n\tWidth: " + dimen2.mWidth + ";\tHeight: " 
			+ dimen2.mHeight); 
			sb.append("\nArea three: \n\tWidth: " + dimen3.mWidth + ";\tHeight: " 
			+ dimen3.mHeight); 
			Log.d("test", "sb:"+sb);
		 
			mYanWidth=dimen1.mWidth-20;
			mYanHeight=(int)(mYanWidth*mImagePercent);
			Log.d(TAG, "mYanWidth:"+mYanWidth);
			Log.d(TAG, "mYanHeight:"+mYanHeight);
			
			mD3Height = dimen3.mHeight;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mYanWidth,mYanHeight);
			     lp.leftMargin=10;
			     lp.rightMargin=10;
			     // Places the image a third of the free content height below the top.
			     lp.topMargin=(mD3Height-mYanHeight)/3;
			     mYanImg.setLayoutParams(lp);
			     
			     // Gap between raw screen Y and content Y, e.g. 1920 - 1776 = 144.
			     mHeight=dimen1.mHeight-dimen3.mHeight;
			     Log.d(TAG, "mHeight:"+mHeight);
			     
			     // 声明缩放比例，作为点坐标的最后校正
			     mScreenPercent= (float) mYanWidth / 293;
			     Log.d("test", "mScreenPercent:"+mScreenPercent);
		} 
	} 
	
	/**
	 * Full display size from Display.getSize.
	 */
	private Dimension getAreaOne(Activity activity) 
	{ 
		Dimension dimen = new Dimension(); 
		Display disp = activity.getWindowManager().getDefaultDisplay();
		Point outP = new Point(); 
		disp.getSize(outP); 
		dimen.mWidth = outP.x; 
		dimen.mHeight = outP.y; 
		return dimen; 
	} 
	
	/**
	 * Visible window frame, which is the display minus system decorations such as the status bar.
	 */
	private Dimension getAreaTwo(Activity activity) 
	{ 
		Dimension dimen = new Dimension(); 
		Rect outRect = new Rect(); 
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect); 
		System.out.println("top:" + outRect.top + " ; left: " + outRect.left); 
		dimen.mWidth = outRect.width(); 
		dimen.mHeight = outRect.height(); 
		return dimen; 
	} 
	
	/**
	 * Drawing rect of the android.R.id.content view, the area the layout fills.
	 */
	private Dimension getAreaThree(Activity activity) 
	{ 
		Dimension dimen = new Dimension(); 
		Rect outRect = new Rect(); 
		activity.getWindow().findViewById(android.R.id.content) 
		.getDrawingRect(outRect); 
		dimen.mWidth = outRect.width(); 
		dimen.mHeight = outRect.height(); 
		return dimen; 
	} 
	
	private class Dimension 
	{ 
		public int mWidth; 
		public int mHeight; 
	} 
	
	/**
	 * Rect.contains is half-open: left and top edges are inside, right and bottom edges are not,
	 * and an empty rect contains no point.
	 */
	private boolean isInRect(int x,int y){
		Log.d("test", "rect left:"+mRect.left);
		Log.d("test", "rect top:"+mRect.top);
		Log.d("test", "rect right:"+mRect.right);
		Log.d("test", "rect bottom:"+mRect.bottom);
		Log.d("test", "rect x:"+x);
		Log.d("test", "rect y:"+y);
		if(mRect.contains(x, y)){
			return true;
		}
		return false;
	}
	
	/**
	 * Formats milliseconds as seconds with two decimals, using the default locale.
	 */
	public static String convertTime(long milliseconds) { 
		double time=milliseconds/1000.0;
		return String.format("%.2f",time);
	} 
	
	 /**
	  * Back shows a confirm dialog and returns true to consume the key, so the activity closes
	  * only through the dialog's exit button; the cancel button just dismisses the dialog.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		    if(keyCode==KeyEvent.KEYCODE_BACK){
		     new AlertDialog.Builder(this)
		        .setIcon(R.drawable.ic_launcher)
		        .setTitle("退出")
		        .setMessage("您确定要退出吗？")
		        .setNegativeButton("取消",
		          new DialogInterface.OnClickListener(){
		           public void onClick(DialogInterface arg0, int arg1) {
		            
		           }})
		        .setPositiveButton("退出", 
		          new DialogInterface.OnClickListener(){
		           public void onClick(DialogInterface dialog, int whichButton) {
		            MainActivity.this.finish();
		            
		           }})
		          .show();
		     return true;
		    }
		    else 
		     return super.onKeyDown(keyCode, event);
		    }
}
