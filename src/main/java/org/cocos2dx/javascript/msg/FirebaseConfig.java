/*
 * Reads tuning values from Firebase Remote Config through a lazily created singleton. init must be
 * called first: it takes the Remote Config instance, sets a one-hour minimum fetch interval and
 * starts an asynchronous fetch-and-activate whose outcome is only logged. The static getters read
 * whatever values are active when they are called, so calls made before the fetch completes see
 * earlier values. Each getter falls back to a hard-coded default string when the value is empty or
 * reading throws, for example a NullPointerException before init. It then reports the exception
 * through UmengManage.putDataEvent.
 */
package org.cocos2dx.javascript.msg;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;

import java.util.HashMap;

import org.cocos2dx.javascript.UmengManage;

public class FirebaseConfig {
    public static String testString;
    private static String TAG = "FirebaseConfig";

    private static  FirebaseConfig mInstace;
    FirebaseRemoteConfig mFirebaseRemoteConfig;

    public static FirebaseConfig getInstance(){
        if(mInstace==null){
            mInstace = new FirebaseConfig();
        }
        return mInstace;
    };

    /**
     * Returns the "mainchange" value unchanged, or "0" when it is null, empty or reading fails.
     */
    public static String getMainConfig(){
        String key = "mainchange";
        String changeValue = "0";
        try{
            String value = FirebaseConfig.getInstance().getmFirebaseRemoteConfig().getString(key);
            Log.d(TAG, "FirebaseConfig " + "getMainConfig" +" value:"+value);
            if(value != null && value.length() != 0){
                changeValue = value;
            }
        }catch (Exception e){
            Log.e(TAG, "FirebaseConfig " + "getMainConfig" +" error:"+e.getMessage());
            UmengManage.putDataEvent("event-error", "msg-"+e.getMessage());
        }

        return changeValue;
    }

    /**
     * Reads the "bottomScore" JSON object and joins its values scoreBottom1..scoreBottom5,
     * scoreTopRatio, scoreTopInterval1 and scoreTopInterval2 with '-'.
     * @return the joined values, or the default string if the value is empty or unreadable
     */
    public static String getBottomScore(){
        String key = "bottomScore";
        // default
        String changeValue = "0.6-0.5-0.4-0.3-0.2-0.6-0.1-0.15";
        try{
            String value = FirebaseConfig.getInstance().getmFirebaseRemoteConfig().getString(key);
            Log.d(TAG, "FirebaseConfig " + "getBottomScore" +" value:"+value);
            if(value != null && value.length() != 0){
                Gson gson = new Gson();
                // With a raw HashMap, Gson turns JSON numbers into Double, so 0.6 prints as "0.6"
                // but 1 prints as "1.0". Malformed JSON throws, and the default string is kept.
                HashMap<String, Object> objectHashMap = gson.fromJson(value, HashMap.class);
                // Any key missing from the JSON adds the text "null" in its slot. For example, the
                // eight values 0.6, 0.5, 0.4, 0.3, 0.2, 0.6, 0.1 and 0.15 produce exactly the
                // default string.
                changeValue = objectHashMap.get("scoreBottom1")+"-"+ objectHashMap.get("scoreBottom2")+"-"
                        + objectHashMap.get("scoreBottom3")+"-"+ objectHashMap.get("scoreBottom4")+"-"
                        + objectHashMap.get("scoreBottom5")+"-"+ objectHashMap.get("scoreTopRatio")+"-"
                        + objectHashMap.get("scoreTopInterval1")+"-"+ objectHashMap.get("scoreTopInterval2");
            }
        }catch (Exception e){
            Log.e(TAG, "FirebaseConfig " + "getBottomScore" +" error:"+e.getMessage());
            UmengManage.putDataEvent("event-error", "msg-"+e.getMessage());
        }
        return changeValue;
    }


    public  void init(){

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Fetch at most once an hour.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        // The returned task is not awaited, so the fetch below starts at once.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        try{
            // The catch only sees exceptions thrown while starting the fetch. A failed fetch
            // arrives in the listener's else branch instead, and either way the active values are
            // left as they were.
            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                // True when newly fetched values were activated, false when the
                                // active values were already current.
                                boolean updated = task.getResult();
                                Log.d(TAG, "FirebaseConfig Config params updated: " + updated);

                            } else {
                                Log.d(TAG, "FirebaseConfig Fetch failed: " );
                            }
                        }
                    });
        }catch (Exception e){
            Log.e(TAG, "FirebaseConfig " + "init" +" error:"+e.getMessage());
            UmengManage.putDataEvent("event-error", "msg-"+e.getMessage());
        }
    }

    /**
     * Returns null until init has run, which sends the static getters into their catch blocks.
     */
    public FirebaseRemoteConfig getmFirebaseRemoteConfig () {
        return mFirebaseRemoteConfig;
    }
}
