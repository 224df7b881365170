/*
 * Sends game analytics events to Firebase Analytics through a lazily created singleton that holds
 * the FirebaseAnalytics object. init must run with the activity before any static event method is
 * called. Each event method builds a Bundle of parameters, fetches the singleton's analytics
 * object and logs one event, all inside a try block. Any exception goes to
 * UmengManage.putDataEvent as an "event-error" event with the exception message. That includes the
 * NullPointerException thrown when init has not run. Finishing and failing a level log the same
 * "level_end" event and differ only in the boolean "success" parameter.
 */
package org.cocos2dx.javascript.msg;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.UmengManage;

public class FireBaseManage {
    public static String testString;
    private static String TAG = "FireBaseManage";

    private static  FireBaseManage mInstace;

    private FirebaseAnalytics mFirebaseAnalytics=null;

    /**
     * Builds the instance on the first call without any locking, and later calls return that same
     * object.
     */
    public static FireBaseManage getInstance(){

        if(mInstace==null){
            mInstace = new FireBaseManage();
        }
        return mInstace;
    };


    /**
     * Until this runs, the analytics field is null, so every static event method ends in its catch
     * block and logs nothing to Firebase.
     */
    public  void init(AppActivity mainViewController){

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mainViewController);
    }

    public FirebaseAnalytics getmFirebaseAnalytics () {
        return mFirebaseAnalytics;
    }

    /**
     * Replaces the analytics object that every static event method logs through.
     */
    public void setmFirebaseAnalytics (FirebaseAnalytics mFirebaseAnalytics) {
        this.mFirebaseAnalytics = mFirebaseAnalytics;
    }

    public static void startLevel(String levelName){
        try{
            // A level named "001" is skipped entirely: nothing is printed and no event is logged.
            if("001".equals(levelName)){
                return;
            }
            System.out.println("fire startLevel:"+levelName);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.LEVEL_NAME, levelName);
            FireBaseManage.getInstance().getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.LEVEL_START,params);
        }catch (Exception e){
            UmengManage.putDataEvent("event-error", "msg-"+e.getMessage());
        }
    }

    public static void finishLevel(String levelName){
        try{
            if("001".equals(levelName)){
                return;
            }
            System.out.println("fire finishLevel:"+levelName);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.LEVEL_NAME, levelName);
            // Setting "success" to true is all that tells this apart from failLevel, which logs
            // the same "level_end" event with false.
            params.putBoolean("success", true);
            FireBaseManage.getInstance().getmFirebaseAnalytics().logEvent("level_end",params);
        }catch (Exception e){
            UmengManage.putDataEvent("event-error", "msg-"+e.getMessage());
        }
    }

    /**
     * Unlike startLevel and finishLevel, this has no "001" check, so a failure of that level is
     * still logged.
     */
    public static void failLevel(String levelName){
        try{
            System.out.println("fire failLevel:"+levelName);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.LEVEL_NAME, levelName);
            params.putBoolean("success", false);
            FireBaseManage.getInstance().getmFirebaseAnalytics().logEvent("level_end",params);
        }catch (Exception e){
            UmengManage.putDataEvent("event-error", "msg-"+e.getMessage());
        }
    }

    /**
     * The Bundle stays empty, so the tutorial events carry no parameters.
     */
    public static void startTutorial(){
        try{
            System.out.println("fire startTutorial:");
            Bundle params = new Bundle();
            FireBaseManage.getInstance().getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN,params);
        }catch (Exception e){
            UmengManage.putDataEvent("event-error", "msg-"+e.getMessage());
        }
    }

    public static void endTutorial(){
        try{
            System.out.println("fire endTutorial:");
            Bundle params = new Bundle();
            FireBaseManage.getInstance().getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE,params);
        }catch (Exception e){
            UmengManage.putDataEvent("event-error", "msg-"+e.getMessage());
        }
    }

    /**
     * The currency name is always "COIN", the count goes in VALUE and the caller's label in
     * ITEM_NAME. For example, claimCoins("bonus", 100) logs earn_virtual_currency with VALUE 100
     * and ITEM_NAME "bonus".
     */
    public static void claimCoins(String function,int coinsNum){
        try{
            System.out.println("fire claimCoins:"+coinsNum);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "COIN");
            params.putInt(FirebaseAnalytics.Param.VALUE, coinsNum);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, function);
            FireBaseManage.getInstance().getmFirebaseAnalytics().logEvent("earn_virtual_currency", params);
        }catch (Exception e){
            UmengManage.putDataEvent("event-error", "msg-"+e.getMessage());
        }
    }

    /**
     * Mirrors claimCoins but logs spend_virtual_currency.
     */
    public static void spendCoins(String function,int coinsNum){
        try{
            System.out.println("fire spendCoins:"+coinsNum);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "COIN");
            params.putInt(FirebaseAnalytics.Param.VALUE, coinsNum);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, function);
            FireBaseManage.getInstance().getmFirebaseAnalytics().logEvent("spend_virtual_currency", params);
        }catch (Exception e){
            UmengManage.putDataEvent("event-error", "msg-"+e.getMessage());
        }
    }

    /**
     * The id is sent as ACHIEVEMENT_ID on an "unlock_achievement" event.
     */
    public static void endChallenger(String achievementId){
        try{
            System.out.println("fire endChallenger:"+achievementId);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, achievementId);
            FireBaseManage.getInstance().getmFirebaseAnalytics().logEvent("unlock_achievement",params);
        }catch (Exception e){
            UmengManage.putDataEvent("event-error", "msg-"+e.getMessage());
        }
    }
}
