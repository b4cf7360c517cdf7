/*
 * Checks the splash configuration and then hands off to the game's main activity. It first
 * confirms three things: the Application extends ZYApplication, the configured main activity class
 * loads, and the orientation name is one of the six mapped keys. Every failed check is added to
 * one message, which is shown in a single toast before the activity finishes. On success it
 * applies the orientation, shows the zy_splash drawable for 1500 ms if one exists, and then starts
 * the main activity, notifies the listener and finishes.
 */
package com.ixrorix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrorix.sdk.core.SDKProperties;
import com.ixrorix.sdk.libx.UiThreadX;

import java.util.HashMap;

/**
 * splash使用的activity
 */
public class ZYSplashActivity extends Activity {
    /**
     * Called after the attempt to start the main activity, even when that attempt threw.
     */
    public interface OnSplashListener {
        void onFinish();
    }

    private String mainActivityClass;
    private String gameScreenOrientation;
    /**
     * Set through the protected setter, typically by a subclass, and must be set before
     * splashFinish runs or no callback fires.
     */
    private OnSplashListener onSplashListener;
    
    protected void setOnSplashListener(OnSplashListener onSplashListener) {
        this.onSplashListener = onSplashListener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launcher only brings an existing task to the front, this finishes at once so
        // the main activity is not started a second time.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
            finish();
            return;
        }
        // Errors are appended here, and an empty string at the end means every check passed.
        String error = "";
        // 映射屏幕方向和Activity parameter
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏显示。
        map.put("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏显示
        map.put("reversePortrait", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);// 竖屏显示。但是屏幕相反方向
        map.put("reverseLandscape", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);// 横屏显示。但是屏幕相反方向
        map.put("sensorPortrait", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); // 竖屏显示。但是反向也会有竖屏显示
        map.put("sensorLandscape", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); // 横屏显示。但是反向也会有横屏显示。
        // Properties are read only when the Application is a ZYApplication, because that class's
        // attachBaseContext is what initialises SDKProperties.
        if (!(getApplication() instanceof ZYApplication)) {
            error += "应用的Application对象没有继承ZYApplication，\n";
        } else {
            //从新的SDK配置属性类中获取信息
            SDKProperties sdkProperties = SDKProperties.get();
            mainActivityClass = sdkProperties.getMainActivityClass();
            gameScreenOrientation = sdkProperties.getGameScreenOrientation();
            // 判断应用主屏Activity
            try {
                // A missing class, or a null name (Class.forName throws NullPointerException),
                // lands in the catch and is reported as an error.
                Class.forName(mainActivityClass);
            } catch (Exception e) {
                error += "mainActivityClass=" + mainActivityClass + "不存在，\n";
            }
            // 判断指定的屏幕方向是否支持
            if (!map.containsKey(gameScreenOrientation)) {
                // A null or unknown name fails containsKey, so the map lookup used for
                // setRequestedOrientation below never returns null.
                error += "不支持的屏幕方向，gameScreenOrientation=" + gameScreenOrientation + "，\n";
            }
        }
        if (!TextUtils.isEmpty(error)) {
            Toast.makeText(this, error + "请查阅文档检查相关配置。", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // 修改屏幕方向
        setRequestedOrientation(map.get(gameScreenOrientation));
        // getIdentifier returns 0 when no drawable named zy_splash exists in this package, and
        // then the splash is skipped.
        int bgId = getResources().getIdentifier("zy_splash", "drawable", getPackageName());
        if (bgId > 0) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(bgId);
            setContentView(imageView);
            // With an image, the hand-off waits 1500 ms; without one, it happens immediately.
            UiThreadX.runDelay(new Runnable() {
                @Override
                public void run() {
                    splashFinish();
                }
            }, 1500);
        } else {
            splashFinish();
        }
    }
    
    private void splashFinish() {
        // 启动后续的主屏Activity
        try {
            Intent intent = new Intent();
            // The class is resolved inside this app's own package, so mainActivityClass must name
            // an activity declared by this app.
            intent.setClassName(getPackageName(), mainActivityClass);
            startActivity(intent);
        } catch (Exception e) {
            // A failure to start is only logged, and the listener and finish still run.
            e.printStackTrace();
        }
        if (onSplashListener != null) {
            onSplashListener.onFinish();
        }
        finish();
    }
    
    /**
     * Back is ignored so the splash cannot be left before the hand-off.
     */
    @Override
    public void onBackPressed() {
    
    }
    
    @Override
    public void finish() {
        super.finish();
    }
}
