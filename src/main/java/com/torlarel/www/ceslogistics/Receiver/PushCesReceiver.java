/*
 * Reacts to push broadcasts whose integer "action" extra selects the work: one action records the
 * client id on the application object, and another carries a JSON payload. A payload is logged,
 * parsed, and only acted on when the app is logged in and the stored cookie names the payload's
 * driver. In that case it posts a notification, saves the message in msg_table and, for certain
 * msgtype values, posts a code to the handler from a short-lived thread. The handler either
 * launches JumpActivity with extras read from fields set just before, or shows a toast carrying an
 * error text. goPoint and getOrderFuntion report server results through the same handler and its
 * codes.
 */
package com.torlarel.www.ceslogistics.Receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.DatabaseHelper;
import com.torlarel.www.ceslogistics.Tools.DateUtil;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;
import com.torlarel.www.ceslogistics.view.JumpActivity;
import com.torlarel.www.ceslogistics.view.LoginActivity;
import com.torlarel.www.ceslogistics.view.PointActivity;
import com.torlarel.www.ceslogistics.view.ShowPointActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushCesReceiver extends BroadcastReceiver {
	/**
	 * Collects every payload string followed by a newline; being static, it grows across all
	 * receiver instances and nothing here clears it.
	 */
	public static StringBuilder payloadData = new StringBuilder();

	/**
	 * taskId, msgtype, needjump, basecode and ContentText are written in onNotificationArrived
	 * before a message is posted, and the handler reads them when it builds the launch extras.
	 */
	private String taskId = "";
	private JSONArray data;
	private String strMyOderPath;
	private String cookie;
	private String basecode = "";
	private Context contextA;
	private String cid = "";
	private int msgtype;
	private int needjump;
	private String ContentText = "";
	private SharedPreferences bdInfo;
	private CustomApplication app;


	/**
	 * One Bundle is reused for every error message, so keys put by earlier errors stay in it
	 * alongside the latest one.
	 */
	Bundle bundleErr = new Bundle();
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		// Reads the "action" extra; values with no matching case fall to default and do nothing.
		switch (bundle.getInt("action")) {
			case 10001:
				// 获取透传（payload）数据
				byte[] payload = bundle.getByteArray("payload");
				String taskid = bundle.getString("taskid");
				String messageid = bundle.getString("messageid");

				if (payload != null) {
					// Decodes the bytes with the platform default charset.
					String data = new String(payload);

					payloadData.append(data);
					payloadData.append("\n");

					onNotificationArrived(context, taskid, messageid, data);
				}

				break;

			case 10002:
				// 获取ClientID(CID)
				cid = bundle.getString("clientid");
				// Keeps the client id on the application object so other parts of the app can read
				// it.
				CustomApplication app = (CustomApplication)context.getApplicationContext();
				app.setChannelId(cid);

				break;

			case 10007:

				bundle.getBoolean("onlineState");

				break;

			case 10009:
				bundle.getString("sn");
				String code = bundle.getString("code");

				Integer.valueOf(code);
				break;

			default:
				break;
		}
	}

	/**
	 * Decides whether a payload becomes a notification and whether it also opens a screen; the
	 * cookie and server path it stores are later used by the HTTP helpers.
	 */
	public void onNotificationArrived(Context context, String taskid, String messageid, String payload) {
		contextA = context;
		Properties appConfig = MyProperUtil.getProperties(context, "serverMyOrder");
		// Server address used by goPoint and getOrderFuntion.
		strMyOderPath = appConfig.getProperty("serverMyOrder");
		SharedPreferences loginInfo = context.getSharedPreferences("loginInfo", context.MODE_PRIVATE);
		int uinIndex = -1;
		cookie = loginInfo.getString("cookie", "");
		//未登录，不显示通知
		try {
			JSONObject jObj = new JSONObject(payload);
			// optInt returns 0 when the key is missing, and 0 matches none of the msgtype branches
			// below.
			msgtype = jObj.optInt("msgtype", 0);
			needjump = jObj.optInt("needjump", 0);
			String title = jObj.optString("title");
			String driverId = jObj.optString("driverId");

			if(!TextUtils.isEmpty(CustomApplication.cookie)){
				// For example, driverId "42" matches only if the cookie contains "uin=42;"; an
				// empty cookie leaves uinIndex at -1, so nothing is shown.
				uinIndex = CustomApplication.cookie.indexOf("uin=" + driverId + ";");
			}
			// Both conditions are required: login status 2 and a cookie naming the payload's
			// driver. Otherwise the payload is ignored apart from the log in onReceive.
			if((CustomApplication.loginStatus == 2) && uinIndex != -1){
				String contentText = jObj.optString("ContentText");

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				mBuilder.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT) .setOngoing(false) . setDefaults (Notification.DEFAULT_ALL)
						.setSmallIcon(R.mipmap.notice) .setTicker("您有新的消息") .setAutoCancel(true) .setContentTitle(title) .setContentText(contentText);

				Intent resultIntent = new Intent(context, MainActivityFirst.class);

				// 用TaskStackBuilder 创建, 好处是可以在该activity 退出的时候, 回到上一层结构的 activity
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

				// 添加该activity 的父activity
				stackBuilder.addParentStack(MainActivityFirst.class);

				// 添加启动当前 activity 的 Intent
				stackBuilder.addNextIntent(resultIntent);

				// Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse the same
				// PendingIntent, updated in place.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// 通过notificationManager来发送notificationBuilder
				try{
					// Uses the current time, cast to int, as the notification id, so notifications
					// arriving at different moments normally get different ids and do not replace
					// each other.
					mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}

				// Opens massage_content.db at the application's schema version.
				DatabaseHelper dbHelper = new DatabaseHelper(contextA, "massage_content.db", null, CustomApplication.SqlVersion);
				SQLiteDatabase db = dbHelper.getWritableDatabase();

				// If the insert throws, setTransactionSuccessful is never reached, so
				// endTransaction rolls the insert back.
				db.beginTransaction();
				try{
					// The row is stored under CustomApplication.uinStatic, with the title and body
					// from the payload and the current time from DateUtil.
					db.execSQL("insert into msg_table (uin, title, content, time) values(?, ?, ?, ?)", new String[]{CustomApplication.uinStatic, title, contentText, DateUtil.getCurrentTime()});
					db.setTransactionSuccessful();
				}
				catch (Exception e){
					e.printStackTrace();
				}
				finally {
					//结束事务之前，判断一下事务是否成功，从而决定提交（commit）数据库还是回滚（rollback）数据库
					db.endTransaction();
				}
				dbHelper.close();

				basecode = jObj.optString("basecode");
				// Screen launches only happen when CustomApplication.type is 7 or less.
				if (CustomApplication.type <= 7) {
					if (msgtype == 35 || msgtype == 20 || msgtype == 30) {
						// The thread only posts a message; handleMessage itself runs on the Looper
						// of the thread that built this receiver.
						new Thread(new Runnable() {
							@Override
							public void run() {

								Message msg = new Message();
								msg.what = 7;
								handler.sendMessage(msg);
							}
						}).start();

					}
					else if (msgtype == 140 || msgtype == 145) {
						// taskId is set before the thread starts, so the handler sees it when it
						// builds the extras.
						taskId = jObj.optString("taskId");
						new Thread(new Runnable() {
							@Override
							public void run() {
								Message msg = new Message();
								msg.what = 8;
								handler.sendMessage(msg);
							}
						}).start();
					}
					else if ((msgtype == 10 || msgtype == 60 || msgtype == 70 )  && CustomApplication.type > 0
							&& CustomApplication.type <= 7  && String.valueOf(jObj.optInt("seqindex")).equals(CustomApplication.taskIdIndex))  {
						taskId = jObj.optString("taskId");

						new Thread(new Runnable() {
							@Override
							public void run() {
								Message msg = new Message();
								msg.what = 9;
								handler.sendMessage(msg);
							}
						}).start();
					}
					else if(msgtype == 130 && CustomApplication.type > 0
							&& CustomApplication.type <= 7) {
						taskId = jObj.optString("taskId");
						new Thread(new Runnable() {
							@Override
							public void run() {
								Message msg = new Message();
								msg.what = 9;
								handler.sendMessage(msg);
							}
						}).start();

					}
					else if(msgtype == 150  && CustomApplication.type >= 0
							&& CustomApplication.type < 7) {
						// Kept so that handler code 11 can pass it on to JumpActivity.
						ContentText = jObj.optString("ContentText");

						new Thread(new Runnable() {
							@Override
							public void run() {

								Message msg = new Message();
								msg.what = 11;
								handler.sendMessage(msg);
							}
						}).start();

					}
					else if (msgtype == 50 && CustomApplication.type > 0
							&& CustomApplication.type <= 7  && String.valueOf(jObj.optInt("seqindex")).equals(CustomApplication.taskIdIndex)) {
						taskId = jObj.optString("taskId");
						new Thread(new Runnable() {
							@Override
							public void run() {
								Message msg = new Message();
								msg.what = 10;
								handler.sendMessage(msg);
							}
						}).start();
					}

				}

			}


		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts to the stored order path with the saved cookie. result[0] decides the branch and
	 * result[1] holds the body. A nonzero errno gives code 1 or 0, data that is present and
	 * non-empty gives code 9, a parse error gives code 2 and a failed exchange gives code 3.
	 */
	private void goPoint() {
		Map<String,String> params = new HashMap<String,String>();
		params.put("a", "a");
		String[] result = HttpUtils.loginByPost(strMyOderPath,params,"utf-8",cookie);

		if(result[0] == "success"){

			try {

				result[1]= JsonTools.noBOM(result[1]);
				result[1]= JsonTools.noBOM(result[1]);
				JSONObject jsonObj = new JSONObject(result[1]);
				int errno = jsonObj.getInt("errno");
				if (errno != 0){
					Message msg = new Message();
					// When errMsg is empty, the numeric errno is shown instead, as text, through
					// code 0.
					if(!TextUtils.isEmpty(jsonObj.optString("errMsg"))){
						String errMsg = jsonObj.getString("errMsg");
						msg.what = 1;
						bundleErr.putString("errMsg",errMsg);
						msg.setData(bundleErr);
						handler.sendMessage(msg);
					}
					else{
						msg.what = 0;
						bundleErr.putString("errNo", String.valueOf(errno));
						msg.setData(bundleErr);
						handler.sendMessage(msg);
					}
				}else{
					data = jsonObj.optJSONArray("data");

					// A null or empty data array posts nothing, so the user sees no feedback.
					if(data != null && data.length() != 0){
						Message msg = new Message();
						msg.what = 9;
						handler.sendMessage(msg);
					}
				}
			} catch (JSONException e) {
				Message msg = new Message();
				msg.what = 2;
				// The toast text joins the exception text with the raw body.
				bundleErr.putString("errJson", e.toString()+result[1]);
				msg.setData(bundleErr);
				handler.sendMessage(msg);
			}
		}else{
			Message msg = new Message();
			msg.what = 3;
			bundleErr.putString("errIntenet", "与服务器通讯失败，请稍后重试");
			msg.setData(bundleErr);
			handler.sendMessage(msg);
		}
	}

	private void go() {
		Message msg = new Message();
		msg.what = 8;
		handler.sendMessage(msg);
	}

	/**
	 * Same request and error handling as goPoint, but a non-empty data array posts code 7 instead
	 * of 9.
	 */
	private void getOrderFuntion() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("a", "a");
		String[] result = HttpUtils.loginByPost(strMyOderPath, params, "utf-8", cookie);

		if (result[0] == "success") {

			try {
				result[1] = JsonTools.noBOM(result[1]);
				result[1] = JsonTools.noBOM(result[1]);
				JSONObject jsonObj = new JSONObject(result[1]);
				int errno = jsonObj.getInt("errno");
				if (errno != 0) {
					Message msg = new Message();
					if (!TextUtils.isEmpty(jsonObj.optString("errMsg"))) {
						String errMsg = jsonObj.getString("errMsg");
						msg.what = 1;
						bundleErr.putString("errMsg", errMsg);
						msg.setData(bundleErr);
						handler.sendMessage(msg);
					} else {
						msg.what = 0;
						bundleErr.putString("errNo", String.valueOf(errno));
						msg.setData(bundleErr);
						handler.sendMessage(msg);
					}
				} else {
					data = jsonObj.optJSONArray("data");

					if (data != null && data.length() != 0) {
						Message msg = new Message();
						msg.what = 7;
						handler.sendMessage(msg);
					}
				}
			} catch (JSONException e) {
				Message msg = new Message();
				msg.what = 2;
				bundleErr.putString("errJson", e.toString() + result[1]);
				msg.setData(bundleErr);
				handler.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			msg.what = 3;
			bundleErr.putString("errIntenet", "与服务器通讯失败，请稍后重试");
			msg.setData(bundleErr);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Codes 0 to 3 show error toasts. Codes 7 to 11 start JumpActivity, and the "from" extra
	 * repeats the code.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 1:
					Toast.makeText(contextA, msg.getData().getString("errMsg"), Toast.LENGTH_SHORT).show();
					break;
				case 0:

					Toast.makeText(contextA, msg.getData().getString("errNo"), Toast.LENGTH_SHORT).show();

					break;
				case 2:
					Toast.makeText(contextA, msg.getData().getString("errJson"), Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(contextA, msg.getData().getString("errIntenet"), Toast.LENGTH_SHORT).show();
					break;
				case 7:
					Intent intentGo = new Intent();
					intentGo.setClass(contextA.getApplicationContext(), JumpActivity.class);

					// Starting an activity from the application context outside an activity needs
					// FLAG_ACTIVITY_NEW_TASK.
					intentGo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundleGo = new Bundle();

					bundleGo.putInt("from", 7);
					bundleGo.putInt("needjump", needjump);
					bundleGo.putInt("msgtype", msgtype);
					bundleGo.putString("tid", taskId);
					bundleGo.putString("basecode", basecode);
					intentGo.putExtras(bundleGo);
					contextA.getApplicationContext().startActivity(intentGo);

					JumpActivity jactivity = new JumpActivity();
					MainActivityFirst mainactivity = new MainActivityFirst();
					CustomApplication.noBack(mainactivity, jactivity);
					break;
				case 8:
					Intent intent2 = new Intent();
					intent2.setClass(contextA.getApplicationContext(), JumpActivity.class);

					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle2 = new Bundle();

					bundle2.putInt("from", 8);

					bundle2.putString("tid",taskId);
					bundle2.putString("basecode", basecode);
					bundle2.putInt("needjump", needjump);
					bundle2.putInt("msgtype", msgtype);
					intent2.putExtras(bundle2);
					contextA.getApplicationContext().startActivity(intent2);

					JumpActivity jOrder = new JumpActivity();
					MainActivityFirst mOrder = new MainActivityFirst();
					CustomApplication.noBack(mOrder, jOrder);
					break;

				case 9:
					Intent intentpoint = new Intent();
					intentpoint.setClass(contextA.getApplicationContext(), JumpActivity.class);

					intentpoint.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundlepoint = new Bundle();

					bundlepoint.putInt("from", 9);
					bundlepoint.putString("basecode", basecode);
					bundlepoint.putString("tid",taskId);
					bundlepoint.putInt("msgtype", msgtype);
					bundlepoint.putInt("needjump", needjump);

					intentpoint.putExtras(bundlepoint);
					contextA.getApplicationContext().startActivity(intentpoint);

					PointActivity pointA = new PointActivity();
					MainActivityFirst pointB = new MainActivityFirst();
					CustomApplication.noBack(pointB, pointA);
					break;
				// Unlike codes 7 to 9, code 10 sends no needjump extra.
				case 10:
					Intent intent5 = new Intent();
					intent5.setClass(contextA.getApplicationContext(), JumpActivity.class);

					intent5.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle5 = new Bundle();

					bundle5.putInt("from", 10);
					bundle5.putString("basecode", basecode);
					bundle5.putInt("msgtype", msgtype);
					bundle5.putString("tid",taskId);

					intent5.putExtras(bundle5);
					contextA.getApplicationContext().startActivity(intent5);

					break;
				case 11:
					Intent intent6 = new Intent();
					intent6.setClass(contextA.getApplicationContext(), JumpActivity.class);

					intent6.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle6 = new Bundle();

					bundle6.putInt("from", 11);
					// basecode and tid are sent as the literal text "null"; the payload's
					// ContentText goes along instead.
					bundle6.putString("basecode", "null");
					bundle6.putInt("msgtype", msgtype);
					bundle6.putString("tid","null");
					bundle6.putString("ContentText", ContentText);

					intent6.putExtras(bundle6);
					contextA.getApplicationContext().startActivity(intent6);

					break;
				default:
					// Any code without a case, such as 4, 5 or 6, shows the generic failure toast.
					Toast.makeText(contextA, "未知错误", Toast.LENGTH_SHORT).show();
					break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * When CustomApplication.in is 1, opens LoginActivity in a new task with the three ids as
	 * extras; otherwise opens MainActivityFirst with no extras.
	 */
	private void updateContent(Context context, String userId, String channelId,
							   String requestId) {
		Intent intent = new Intent();
		if (CustomApplication.in == 1){
			intent.setClass(context.getApplicationContext(), LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("userId", userId);
			bundle.putString("channelId", channelId);
			bundle.putString("requestId", requestId);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else{
			intent.setClass(context.getApplicationContext(), MainActivityFirst.class);
		}
		context.getApplicationContext().startActivity(intent);
	}

	/**
	 * Opens ShowPointActivity with come=2, the step and the dispatchId; backTask is added only
	 * when it is non-empty.
	 */
	private void intentFunction(int step, String nextbackTask, String dispatchId) {

		Intent intent = new Intent(contextA, ShowPointActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putInt("come", 2);
		bundle.putInt("step", step);
		if (!TextUtils.isEmpty(nextbackTask)) {
			bundle.putString("backTask", nextbackTask);

		}
		bundle.putString("dispatchId", dispatchId);

		intent.putExtras(bundle);
		contextA.startActivity(intent);

		ShowPointActivity showactivity = new ShowPointActivity();
		MainActivityFirst activity = new MainActivityFirst();
		CustomApplication.noBack(showactivity, activity);
	}
}
