/*
 * Shows a full-screen launch screen that loads a splash ad and then opens MainActivity. If CAMERA
 * is not yet granted it asks for it first, and the ad loads after the permission result; otherwise
 * the ad loads at once. The loader's callbacks lead to goToMain: at once when the ad finishes or
 * loads without a view, and at least three seconds after onCreate when it fails. The back key is
 * swallowed. Resume, pause and destroy are passed to the loader once it exists.
 */
package com.cmcm.flashlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cmcm.adsdk.adapter.splash.SplashAdLoaderListener;
import com.cmcm.adsdk.adapter.splash.SplashLoader;
import com.cmcm.util.AdStatReporter;

public class SplashActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Minimum time from onCreate before leaving on the failure path.
     */
    private  final int splashDelayMs = 3000;

    private FrameLayout adContainer;

    private LinearLayout logoLayout;

    // 启动页广告
    private SplashLoader splashLoader;

    // 启动时间
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // 设置全屏显示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_view);
        startTime = System.currentTimeMillis();
        adContainer = (FrameLayout)findViewById(R.id.ad_view);
        logoLayout = (LinearLayout)findViewById(R.id.ll_app_logo);
        // setSystemUiVisibility needs API 11; low-profile mode is set only when no system UI flags
        // are set yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if(adContainer.getSystemUiVisibility() == View.SYSTEM_UI_FLAG_VISIBLE) {
                adContainer.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }

        //先申请权限
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager
                .PERMISSION_GRANTED){
            //未授权要申请权限
            //第一个参数是上下文，第二个参数是管理权限的数组，第三个参数是请求码
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    100);
        }else{
            //如果授权了，弹出启动页
            loadSplashAd();
        }
       
        // Sent on every launch, before any permission result or ad callback.
        AdStatReporter.reportAdState("splash_table", 0, 0, "1000");
    }


    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code is checked, so the ad loads whether CAMERA was granted or denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("test","获取权限的业务 onRequestPermissionsResult 回调啦");
        //根据requestCode来区分每一个单独的请求
        if(requestCode == 100){
            //加载启动页广告
            loadSplashAd();
        }
        
    }

    private void loadSplashAd(){
        try {
            //初始化splashloader
            splashLoader = new SplashLoader(this, SplashLoader.TYPE_IAB_SPLASH);
            // These callbacks are what move the user on; without one of them firing, the screen
            // stays up.
            splashLoader.setLoaderListener(new SplashAdLoaderListener() {
                @Override
                public void finishAd() {
                    //广告结束调用
                  
                    goToMain();
                }


                // Local and network errors take the delayed path, so the screen still lasts about
                // three seconds.
                @Override
                public void failedAd(boolean isNetwork, int errorCode) {
                    //本地错误和网络错误
                   
                    navigateWhenReady(false);
                }

                @Override
                public void adLoadSuccess(View view, int type) {
                    //判断view是否为null,并加载
                    if (view != null) {
                        //加载
                        logoLayout.setVisibility(View.GONE);
                        // Clears the container so that only the ad view is shown in it.
                        adContainer.removeAllViews();
                        adContainer.addView(view);
                      
                        // Reported only when an ad view was actually added.
                        AdStatReporter.reportAdState("splash_table", 1, 0, "1001121");
                    } else {
                        // Without an ad view there is nothing to show; with one, finishAd moves on.
                        navigateWhenReady(true);
                    }
                }
            });
            splashLoader.load();
        }catch (Exception e){
            // Also covers exceptions thrown while the loader is built or started, which then wait
            // out the same delay.
            navigateWhenReady(false);
        }
    }

    /**
     * true navigates at once; false waits until splashDelayMs have passed since onCreate.
     */
    private void navigateWhenReady(boolean isAdLoadSuccess){
        // add ad control,in the case of 3s.average ad show time.
        if (isAdLoadSuccess){
            goToMain();
        }else {
            // For example, a start at 0 and now at 1200 give a wait of 1800 ms; 3500 ms elapsed
            // gives -500, which is clamped to 0.
            long diffTime = splashDelayMs - (System.currentTimeMillis() - startTime);
            // The no-argument Handler uses the calling thread's Looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                   
                    goToMain();
                }
            }, diffTime < 0 ? 0 : diffTime);
        }
    }

    /**
     * go to main ui.
     */
    private void goToMain(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish removes the splash from the back stack, so Back in MainActivity does not return
        // here.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming Back keeps the user on the splash until navigation happens.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

  
    @Override
    protected void onResume() {
        // Null while the permission dialog is pending or before loadSplashAd has built a loader.
        if(splashLoader != null){
            splashLoader.onResume(this);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if(splashLoader != null){
            splashLoader.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Lets the loader release its resources before the Activity is torn down.
        if(splashLoader != null){
            splashLoader.onDestroy();
        }
        super.onDestroy();
    }
    
}
