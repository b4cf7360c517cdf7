/*
 * Trampoline activity for ByteDance media traffic. It saves the incoming attribution extras in a
 * per-package preferences file. It then forwards the user: through the open_url deep link if one
 * is given and can be started, otherwise through this app's launch activity. It finishes itself in
 * every case.
 */
package com.ixrorix.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * 字节跳动媒体 Bridge Activity
 */
public class MediaBridgeActivity extends Activity {
    
    private SharedPreferences spf;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 存储广告字段
        spf = getSharedPreferences(getPackageName() + "_media", Context.MODE_PRIVATE);
        // 存储字节跳动的渠道数据
        handleByteDanceData();
        // 优先进行 Deep Link 跳转
        if (!jumpByDeeplink()) {
            // 如果不是 Deep Link，则根据包名呼起游戏
            jumpByPackage();
        }
        // Finishes whichever branch ran, including when neither forward could start anything.
        finish();
    }
    
    /**
     * 字节跳动数据需要传递
     */
    private void handleByteDanceData() {
        // 获取所有可能的 key
        Intent intent = getIntent();
        String clickId = intent.getStringExtra("click_id");
        String clickIdNature = intent.getStringExtra("click_id_nature");
        String humeChannelId = intent.getStringExtra("hume_channel_id");
        String intentExtra = intent.getStringExtra("intent_extra");
        // 仅在 clickId 非空时才存储
        if (!TextUtils.isEmpty(clickId)) {
            // All four keys are written together, with absent values stored as empty strings. A
            // new click therefore also clears any fields left over from an earlier click.
            spf.edit()
               .putString("bd_click_id", clickId)
               .putString("bd_click_id_nature", TextUtils.isEmpty(clickIdNature) ? "" : clickIdNature)
               .putString("bd_hume_channel_id", TextUtils.isEmpty(humeChannelId) ? "" : humeChannelId)
               .putString("bd_intent_extra", TextUtils.isEmpty(intentExtra) ? "" : intentExtra)
               .apply();
        }
    }
    
    // 通过 Deep Link 跳转
    private boolean jumpByDeeplink() {
        String deeplink = getIntent().getStringExtra("open_url");
        if (TextUtils.isEmpty(deeplink)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(deeplink));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // 新任务栈
            intent.putExtra("open_url", deeplink);
            intent.putExtra("start_only_for_android", true);
            intent.putExtra("is_convert_bridge", true);  // 标记为桥接跳转
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    // 根据包名呼起游戏（兜底方案）
    private void jumpByPackage() {
        // 创建指向游戏主 Activity 的 Intent
        Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // A null launch intent means the app has no launcher activity, and the bridge then
        // finishes without opening anything.
        if (mainIntent == null) {
            // 未找到游戏主 Activity
            return;
        }
        // 配置 Intent 标志
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // 复用已有实例
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   // 新任务栈
        mainIntent.putExtra("is_convert_bridge", true);  // 标记为桥接跳转
        startActivity(mainIntent);
    }
}
