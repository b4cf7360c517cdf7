/*
 * Example game screen that drives the whole SDK flow. onCreate hands itself to SDKCore as both the
 * activity and the callback, and every result then arrives in onResult, which records it in
 * received and logs it. A successful init starts login, and a successful login runs onLogin, which
 * starts event reporting, pushes a login event, reports the role and places one order. Each
 * Android lifecycle override calls super first and then forwards the same arguments to the SDK
 * lifecycle, so the SDK sees the same sequence the activity does.
 */
package com.ixrorix.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixrorix.sdk.api.RoleType;
import com.ixrorix.sdk.api.ZYCallback;
import com.ixrorix.sdk.core.SDKCore;
import com.ixrorix.sdk.core.SDKProperties;
import com.ixrorix.sdk.libx.GsonX;
import com.ixrorix.sdk.model.OrderInfo;
import com.ixrorix.sdk.model.RoleInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The example game's main activity: init, login, then events, role report and one order.
 */
public class GameActivity extends Activity implements ZYCallback {
    private static final String TAG = "ExampleGame";

    /** Every callback received, as "type success data". */
    public final List<String> received = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this twice makes the activity both the host and the ZYCallback, so the outcome
        // of init comes back through onResult.
        SDKCore.get().init(this, this);
    }

    @Override
    public <T> void onResult(int type, boolean success, T data) {
        // Data is rendered with Gson, so a String payload appears quoted; a bind success reads as
        // 1093 true "绑定成功" in AccountApiTest.
        String line = type + " " + success + " " + GsonX.toJson(data);
        received.add(line);
        Log.i(TAG, line);
        System.out.println("game received: " + line);
        // Only successes move the flow forward; a failed init or login is still recorded, but
        // nothing further runs.
        if (type == TYPE_INIT && success) {
            SDKCore.get().getUser().login(this);
        } else if (type == TYPE_LOGIN && success) {
            onLogin();
        }
    }

    private void onLogin() {
        // Event reporting is initialized here, with the configured game id, before the first
        // pushEvent below.
        SDKCore.get().getEvent().init(this, SDKProperties.get().getGameId(), "event-server");
        HashMap<String, Object> param = new HashMap<>();
        param.put("level", 1);
        // TAG serves as the page name, which EventLifecycleTest sees logged as login@ExampleGame
        // {level=1}.
        SDKCore.get().getEvent().pushEvent("login", TAG, param);

        RoleInfo role = new RoleInfo();
        role.zoneId = "1";
        role.zoneName = "Zone 1";
        role.roleId = "r1";
        role.roleName = "Hero";
        role.roleLevel = 1;
        SDKCore.get().getUser().reportRole(this, RoleType.ENTER_GAME, role);

        OrderInfo order = new OrderInfo();
        order.fee = 600;
        order.subject = "60 gems";
        order.body = "60 gems";
        // The current time in milliseconds makes the game order id differ from run to run.
        order.orderId = "game-" + System.currentTimeMillis();
        // Zone and role fields are copied from the reported role so the order names the same
        // character.
        order.zoneId = role.zoneId;
        order.zoneName = role.zoneName;
        order.roleId = role.roleId;
        order.roleName = role.roleName;
        order.roleLevel = role.roleLevel;
        SDKCore.get().getPay().pay(this, order, "notify");
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKCore.get().getLifecycle().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKCore.get().getLifecycle().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKCore.get().getLifecycle().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKCore.get().getLifecycle().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKCore.get().getLifecycle().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKCore.get().getLifecycle().onDestroy(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SDKCore.get().getLifecycle().onSaveInstanceState(this, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SDKCore.get().getLifecycle().onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKCore.get().getLifecycle().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKCore.get().getLifecycle().onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKCore.get().getLifecycle().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKCore.get().getLifecycle().onNewIntent(this, intent);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back press does not finish the activity here; leaving is
        // handed to the SDK user part instead.
        SDKCore.get().getUser().exit(this);
    }
}
