/*
 * Keeps one shared Context, set by init, and uses it for device helpers: network checks, the
 * language code, opening the store or settings, and vibration. getInstance creates the single
 * instance on first use. The static helpers other than isNetWorkAvailable read that instance's
 * mainActive, so init must run before them. init also fills the static myVibrator that vibrator
 * calls, and reports a lookup failure through UmengManage.putDataEvent.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import java.util.Locale;

/**
 * 常用公共方法管理类
 *
 */
public class CommonManage {
	private static String TAG="CommonManage";
	public static final int NO_NET_WORK=0; //无网络链接
	public static final int WIFI=1; // WIFI连接
	public static final int NO_WIFI=2; // 非WIFI连接

	private static CommonManage mInstace;
	private Context mainActive=null;
	public void init(Context mainActive){
		this.mainActive=mainActive;
		try {
			// Stored in a static field so vibrator needs no Context; if the lookup throws,
			// myVibrator keeps its previous value.
			myVibrator = ((Vibrator) mainActive.getSystemService(Context.VIBRATOR_SERVICE));
		}catch (Exception e){
			try {
				// The inner try stops a failed report from escaping init.
				UmengManage.putDataEvent("event-error", "msg-" + e.getMessage());
			}catch (Exception e1){

			}
		}
	}
	public static CommonManage getInstance(){
		if (null==mInstace) {
			mInstace=new CommonManage();
		}
		return mInstace;
	}

	/**
	 * 获取网络链接
	 * @return
	 */
	public static boolean isNetWorkAvailable(Context context) {
		boolean b=false;
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// Uses the caller's Context, not the stored one; the result is true only when an active
		// network exists and reports itself available.
		if(info!=null && info.isAvailable()){
			b=true;
		}
		return b;
	}

	/**
	 * 获取当前语言代码
	 * @return 当前语言代码
	 */
	public static String getLanguage(){
		String language = "";
		// A Chinese locale whose country code contains tw or hk gives "tw": zh with HK returns
		// "tw", zh with CN returns "zh", and en with TW stays "en".
		Locale locale=getInstance().mainActive.getResources().getConfiguration().locale;
		String country=locale.getCountry();
		language = locale.getLanguage();
		if(country!=null&&(country.toLowerCase().contains("tw")||country.toLowerCase().contains("hk"))){
			if("zh".equals(language)){
				language = "tw";
			}
		}
		return language;
	}

	/**
	 * 获取网络链接
	 * @return
	 */
	public static boolean isNetWorkEnable(){
		boolean b=false;
		try{
			// Any exception from either check, such as a null mobile network entry, leaves the
			// result false.
			b=(isWiFiConnected()||isMobileDataEnable());
		}catch (Exception e){
			
		}
		return b;
	}

	/**
	 * 是否为WIFI连接 true:WIFI,false:无网络链接或为3G网络
	 *
	 * @return
	 */
	public static boolean isWiFiConnected() {
		boolean b=false;
		Context context=getInstance().mainActive;
		final ConnectivityManager connectivityManager =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo =connectivityManager.getActiveNetworkInfo();
		// With no active network the result is false; otherwise only TYPE_WIFI counts, so a mobile
		// or other active network also gives false.
		if (activeNetInfo == null) {
			return false;
		}
		if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			b = true;
		}
		return b;
	}
	
	public static boolean isMobileDataEnable() { 
		Context context=getInstance().mainActive;
        boolean isMobileDataEnable = false; 
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        // Reads the mobile entry whether or not it is the active network; a null entry throws
        // here, and isNetWorkEnable catches that.
        isMobileDataEnable = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting(); 
        return isMobileDataEnable; 
    } 
	
	public static boolean isWifiDataEnable() { 
		Context context=getInstance().mainActive;
        boolean isWifiDataEnable = false; 
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        isWifiDataEnable = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting(); 
        return isWifiDataEnable; 
    } 


	public static void gotoStore() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Tries the market: scheme first; if no activity resolves it, the web store page is tried,
		// and if that also resolves nothing, nothing is launched.
		intent.setData(Uri.parse("market://details?id=" + getInstance().mainActive.getPackageName()));
		if ((intent.resolveActivity(getInstance().mainActive.getPackageManager()) == null)) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getInstance().mainActive.getPackageName()));
			if ((intent.resolveActivity(getInstance().mainActive.getPackageManager()) != null)) {
				getInstance().mainActive.startActivity(intent);
			}
		} else {
			getInstance().mainActive.startActivity(intent);
		}
	}
	
	public static void GoSetting(){
		Intent intent = new Intent( Settings.ACTION_ACCESSIBILITY_SETTINGS );
		getInstance().mainActive.startActivity(intent);
	}

	public static Vibrator myVibrator;
	public static void vibrator(final int milliseconds){

		// Throws if init never set myVibrator.
		myVibrator.vibrate(milliseconds);

	}

}
