/*
 * Records game analytics (level start, finish and fail, item purchases and uses, coin bonuses and
 * free-form events), each built as a string-keyed map and passed with an event name and the stored
 * Context to c_2.a. The level methods share the static START_LEVEL_TIME: startLevel sets it, and
 * finishLevel and failLevel reset it to 0. Level ids go through getLevelString for zero padding,
 * and level events also go to FireBaseManage. Every event method except bonus posts a UI-thread
 * task that calls b_2.n and b_2.B. init must receive an AppActivity before the event methods run.
 * callJsFunction passes a string to the game's JavaScript on the GL thread.
 */
package org.cocos2dx.javascript;

import android.content.Context;

import d.e.a.c_2;
import d.e.c.m.g.b_2;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.msg.FireBaseManage;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * 友盟关卡管理类
 *
 */
public class UmengManage {
	private static String TAG = "UmengManage";
	public static String LEVEL_STATUS_START = "0";
	public static String LEVEL_STATUS_FINISH = "1";
	public static String LEVEL_STATUS_FAIL = "-1";

	private static UmengManage mInstace;
	private Context mainActive = null;
	public static Long START_LEVEL_TIME = 0l;

	public static String testString;

	public void init(Context mainActive) {
		this.mainActive = mainActive;
	}

	public static UmengManage getInstance() {
		if (null == mInstace) {
			mInstace = new UmengManage();
		}
		return mInstace;
	}

	/**
	 * 关卡开始
	 *
	 * @param lavelNum 第几关
	 */
	public static void startLevel(String lavelNum) {
		String level = getLevelString(lavelNum);
		testString = level;
		((AppActivity)(getInstance().mainActive)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The task is posted and not awaited, so it can run after the event below is
				// recorded.
				b_2.n(getInstance().mainActive);
				b_2.B(getInstance().mainActive);
			}
		});
		// Taken after the UI task is posted and before the event is sent; finishLevel and
		// failLevel measure from it.
		START_LEVEL_TIME = System.currentTimeMillis();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("game_level", level);
		param.put("game_status", LEVEL_STATUS_START);
		param.put("game_duration", "0");
		c_2.a(getInstance().mainActive,"um_plus_game_level",param);
		FireBaseManage.startLevel(level);
	}

	/**
	 * 关卡完成
	 *
	 * @param lavelNum 第几关
	 */
	public static void finishLevel(String lavelNum) {
		String level = getLevelString(lavelNum);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("game_level", level);
		param.put("game_status", LEVEL_STATUS_FINISH);
		// Elapsed milliseconds since startLevel, as a string: a start at 1000 and a finish at
		// 61000 gives "60000". With no prior start the value is 0, so the current time itself is
		// sent.
		param.put("game_duration", (System.currentTimeMillis() - START_LEVEL_TIME) + "");
		c_2.a(getInstance().mainActive,"um_plus_game_level",param);
		FireBaseManage.finishLevel(level);
		// Reset so that a second finish without a new start is measured from 0.
		START_LEVEL_TIME = 0l;
		((AppActivity)(getInstance().mainActive)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				b_2.n(getInstance().mainActive);
				b_2.B(getInstance().mainActive);
			}
		});
	}

	/**
	 * 关卡失败
	 *
	 * @param lavelNum 第几关
	 */
	public static void failLevel(String lavelNum) {
		String level = getLevelString(lavelNum);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("game_level", level);
		param.put("game_status", LEVEL_STATUS_FAIL);
		param.put("game_duration", (System.currentTimeMillis() - START_LEVEL_TIME) + "");
		c_2.a(getInstance().mainActive,"um_plus_game_level",param);
		FireBaseManage.failLevel(level);
		START_LEVEL_TIME = 0l;

		((AppActivity)(getInstance().mainActive)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				b_2.n(getInstance().mainActive);
				b_2.B(getInstance().mainActive);
			}
		});
	}

	/**
	 * 通用方法
	 *
	 * @param eventName
	 * @param param     key1-value1#key2-value2#...
	 */
	public static void putDataEvent(String eventName, String param) {
		Map<String, Object> param1 = new HashMap<String, Object>();
		// Null or empty input sends the event with an empty map.
		if (null != param && param.length() > 0) {
			String array[] = param.split("#");
			for (int i = 0; i < array.length; i++) {
				// Each #-separated token is split on "-". For example, "score-10" gives score=10,
				// "win" maps win to itself, and "a-" also maps a to itself because split drops
				// trailing empty strings. "a-b-c" is recorded as param=0, and a later duplicate
				// key overwrites the earlier one.
				String array2[] = array[i].split("-");
				if (null != array2 && array2.length == 2) {
					param1.put(array2[0], array2[1]);
				} else if (null != array2 && array2.length == 1) {
					param1.put(array2[0], array2[0]);
				} else {
					param1.put("param", "0");
				}
			}
		}
		((AppActivity)(getInstance().mainActive)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				b_2.n(getInstance().mainActive);
				b_2.B(getInstance().mainActive);
			}
		});
		// The event is sent on the calling thread, whether or not the UI task above has run.
		c_2.a(getInstance().mainActive,eventName,param1);
	}

	/**
	 * 购买某物品
	 *
	 * @param itemID   物品ID
	 * @param num      购买数量
	 * @param gameCoin 总花费金币数
	 */
	public static void buyItem(String itemID, int num, int gameCoin) {
		if (null == itemID) {
			return;
		}
		// A num of 0 is sent as 1; any other value, including a negative one, is sent unchanged.
		if (1 == num || 0 == num) {
			num = 1;
		}
		// 金币支付
		Map<String, Object> param2 = new HashMap<String, Object>();
		param2.put("game_amount", num);
		param2.put("game_item", itemID);
		// The coin count is sent as a string while the amount stays an Integer.
		param2.put("game_coin", gameCoin+"");
		c_2.a(getInstance().mainActive,"um_plus_game_buy",param2);

		((AppActivity)(getInstance().mainActive)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				b_2.n(getInstance().mainActive);
				b_2.B(getInstance().mainActive);
			}
		});
	}

	/**
	 * 关卡中使用某道具
	 *
	 * @param itemID   物品ID levelNum
	 * @param num      使用数量
	 * @param gameCoin 总花费金币数
	 */
	public static void useItem(String itemID, int num, int gameCoin) {
		if (null == itemID) {
			return;
		}
		if (1 == num || 0 == num) {
			num = 1;
		}
		// itemID must have the form item-level: "bomb-5" gives game_item bomb and game_level
		// level-005. Without a dash, array[1] throws ArrayIndexOutOfBoundsException.
		String array[] = itemID.split("-");
		String level = getLevelString(array[1]);
		// 金币支付
		Map<String, Object> param2 = new HashMap<String, Object>();
		param2.put("game_amount", num);
		param2.put("game_item", array[0]);
		param2.put("game_coin", gameCoin+"");
		param2.put("game_level", level);
		c_2.a(getInstance().mainActive,"um_plus_game_use",param2);


		((AppActivity)(getInstance().mainActive)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				b_2.n(getInstance().mainActive);
				b_2.B(getInstance().mainActive);
			}
		});
	}

	/**
	 * 金币奖励
	 *
	 * @param gameCoin
	 * @param gameBonusSource 奖励来源
	 */
	public static void bonus(int gameCoin, int gameBonusSource) {
		Map<String, Object> param2 = new HashMap<String, Object>();
		// Unlike the other event methods, both values stay Integers and no UI-thread task is
		// posted.
		param2.put("game_bonus_source", gameBonusSource);
		param2.put("game_coin", gameCoin);
		c_2.a(getInstance().mainActive,"um_plus_game_bonus",param2);
	}

	private static String getLevelString(String levelId) {
		// Null or empty ids come back unchanged. Shorter ids are padded to three digits, so "7"
		// becomes level-007 and "12" becomes level-012; "123" and "1000" become level-123 and
		// level-1000.
		if (null == levelId || levelId.length() == 0) {
			// 等级必然不能为空，空的话不做统计
		} else if (levelId.length() == 1) {
			levelId = "level-00" + levelId;
		} else if (levelId.length() == 2) {
			levelId = "level-0" + levelId;
		} else {
			levelId = "level-" + levelId;
		}
		return levelId;
	}

	public static void callJsFunction(final String str) {
		// 转义反斜杠和引号，避免参数破坏JS字符串
		final String escaped = str == null ? null : str.replace("\\", "\\\\").replace("\"", "\\\"");
		final String paramStr=String.format("cc.xiaobai.game.testFucCall(\"%s\");", escaped);
		Cocos2dxHelper
				.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						// evalString runs inside the task given to runOnGLThread, not on the
						// thread that called callJsFunction.
						Cocos2dxJavascriptJavaBridge.evalString(paramStr);
					}
				});
	}
}
