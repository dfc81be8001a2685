/*
 * Keeps app-wide state in static fields and the signed-in user's session values in instance
 * fields, along with a static list of open activities. Activities register through addActivity and
 * unregister through removeActivity. exit finishes every listed activity that is not already
 * finishing, and the noBack overloads do the same while sparing one or two given activities.
 * setUin writes both the instance field and the static uinStatic, so the two stay equal when set
 * through it.
 */
package com.torlarel.www.ceslogistics.ActivityManage;

import android.app.Activity;
import android.app.Application;
import android.os.Vibrator;

import java.util.LinkedList;
import java.util.List;

public class CustomApplication extends Application {

	public static final String KEY = "YOUR_SERVICE_KEY";
	// 本地数据库版本号
	public static final int SqlVersion = 1;

	// 是否接单 0：否、1：是
	public static int in = 1;
	// onCreate 时 Channel 监听
	public static int channelIdin = 1;
	// 不能返回起始页面
	private static int backTag = 0;
	// 不能再次接单（未回到起始页面，一直处于上一次接单的工作状态）
	public static int canNot = 0;
	// 回到计算路线时消失汽车按钮
	public static int type = 0;
	// 点击签收时子菜单 taskId 的值
	public static String taskIdIndex = "";
	// 获取用户登录状态
	public static int loginStatus = -1;

	// 用户名ID
	private String uin;
	// 用户信息返回值
	private String userId;
	public String channelId;
	private String requestId;
	private String userName;
	// 作业状态
	private int workStatus;
	// 服务类型
	private int serverType;
	private int status;

	//上次的登陆账号
	public static String uinStatic;
	public static String cookie;

	public Vibrator mVibrator;

	/**
	 * Only activities passed to addActivity are tracked, and the list holds them until
	 * removeActivity is called for each.
	 */
	private static List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Because setUin also writes uinStatic, this start-up call resets both to an empty string.
		setUin("");

	}

	/**
	 * 删除 Activity
	 */
	public static void removeActivity(Activity activity) {
		// Drops only the first matching entry, and does nothing if the activity was never added.
		activityList.remove(activity);
	}

	/**
	 * 增加 Activity
	 */
	public static void addActivity(Activity activity) {
		// Nothing checks for duplicates, so adding the same activity twice leaves two entries and
		// needs two removals.
		activityList.add(activity);
	}

	/**
	 * 遍历所有Activity并finish
	 */
	public static void exit() {
		// Skipping activities already finishing avoids a second finish request, and since this
		// loop removes nothing, entries stay listed until removeActivity runs.
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
                activity.finish();
            }
		}
	}

	/**
	 * Activities are compared by reference, so with [A, B, C] and mActivity B, only A and C are
	 * finished.
	 */
	public static void noBack(Activity mActivity) {
		for (Activity activity : activityList) {
			if (!activity.isFinishing() && mActivity != activity) {
				activity.finish();
			}
		}
	}

	/**
	 * Works like the one-argument form, but keeps two activities, so with [A, B, C], A and C kept,
	 * only B is finished.
	 */
	public static void noBack(Activity mActivity, Activity mActivity2) {
		for (Activity activity : activityList) {
			if (!activity.isFinishing() && mActivity != activity
					&& mActivity2 != activity) {
				activity.finish();
			}
		}
	}

    /**
     * 用户编号
     */
    public void setUin(String uin){
        this.uin = uin;
        // The static copy lets code without the Application instance read the last account set
        // here.
        CustomApplication.uinStatic = uin;
    }

    public String getUin(){
        return uin;
    }

    /**
     * UserInfo.json中的id
     */
    public void setUserId(String userId){
        this.userId = userId;
    }

    public String getUserId_2(){
        return userId;
    }

    public void setChannelId(String channelId){
        this.channelId = channelId;
    }

    public String getChannelId(){
        return channelId;
    }

    public void setRequestId(String requestId){
        this.requestId = requestId;
    }

    public String getRequestId(){
        return requestId;
    }

    public void setUserName(String userName){
        this.userName = userName;
    }

    public String getUserName(){
        return userName;
    }

    /**
     * 接单，完成接单，签收，退货签收
     * 用于判断计算路线界面，签收界面，退货签收界面跳转，监听程序关闭，当时的工作状态
     * @param workStatus
     * 0:接单     1:接单完成（客户签收）      2:签收     3:退货签收
     */
    public void setWorkStatus(int workStatus){
        this.workStatus = workStatus;
    }

    public int getWorkStatus(){
        return workStatus;
    }

    public void setServerType(int serverType){
        this.serverType = serverType;
    }

    public int getServerType(){
        return serverType;
    }

    /**
     * 客户签收类型 判断值
     * @param status
     * 1 临时取货  2 日常线下承接  3 日常退货
     */
    public void setStatus(int status){
        this.status = status;
    }

    public int getStatus(){
        return status;
    }
    
    /**
     * backTag is private, so this setter and getBack are the only ways to reach it.
     */
    public static void setBack(int backTagTmp){
    	backTag = backTagTmp;
    }
    
    public static int getBack(){
    	return backTag;
    }

}
