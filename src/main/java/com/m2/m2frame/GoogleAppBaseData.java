/*
 * Application entry point that runs once per process. attachBaseContext installs MultiDex before
 * any other setup. onCreate then stores the instance for getApplication, registers
 * MultiLanguageUtils callbacks and calls checkMainProcess, which does main-process setup or,
 * elsewhere, gives WebView its own data directory. AdjustUtil.onCreate runs last in every process,
 * after the main process has added its session parameter.
 */
package com.m2.m2frame;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import td.utils.MultiLanguageUtils;

public class GoogleAppBaseData extends Application {

    private static Application application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        registerActivityLifecycleCallbacks(MultiLanguageUtils.callbacks);
        checkMainProcess(this);

        AdjustUtil.getInstance().onCreate(this);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static Application getApplication() {
        return application;
    }


    public void checkMainProcess(Context context) {
        String mainProcessName = getPackageName();  //要与manifest中一致
        // A null name, possible below Android P, fails the equals check and falls into the else
        // branch, which does nothing on those versions.
        String processName = getProcessName(context);
        Log.d("Appbase", "MainProcessName " + mainProcessName + " processName " + processName);
        if (mainProcessName.equals(processName)) {
            TDSDKUtil.getInstance().onCreate(this);
            AdjustUtil.getInstance().addSessionCallbackParameter("ta_distinct_id", PlatformInfo.distinctId);
        } else {
            //非主进程：为 WebView 设置单独的数据目录
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }


    /**
     * Returns null when context is null or, below Android P, no running process matches this pid.
     */
    public String getProcessName(Context context) {
        if (context == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // 通过调用ActivityManager的getRunningAppProcesses()方法获得系统里所有正在运行的进程
        for (ActivityManager.RunningAppProcessInfo appProcess : manager.getRunningAppProcesses()) {
            if (appProcess.pid == android.os.Process.myPid()) {
                return appProcess.processName;
            }
        }
        return null;
    }


}
