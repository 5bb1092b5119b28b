/*
 * Fetches the CrashHandler singleton and initialises it with the application context when this
 * Application is created.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.CrashHandler;

import android.app.Application;

/**
 * <p/>
 * 文件描述：Application 类的任务：
 * <p/>
 * 1. 设置崩溃日志信息
 */
public class CrashApplication extends Application{

    @Override
    public void onCreate() {
        super.onCreate();
        // 崩溃时收集信息
        CrashHandler crashHandler = CrashHandler.getInstance();

        //注册
        crashHandler.init(getApplicationContext());

    }
}
