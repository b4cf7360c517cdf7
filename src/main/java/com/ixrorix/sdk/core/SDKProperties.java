/*
 * Lazily created holder for the game settings that init reads from the zy_config.properties asset;
 * every getter returns null until init has run.
 */
package com.ixrorix.sdk.core;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * Sdk初始化配置参数
 * 单例
 */
public class SDKProperties {
    private String gameId;  //游戏ID
    private String gameKey; //游戏Key
    private String mainActivityClass; //游戏启动页类名
    private String gameScreenOrientation; //游戏屏幕方向

    private SDKProperties(){

    }

    private static SDKProperties instance;
    public static SDKProperties get(){
        // Creates the instance on the first call; later calls return that same object.
        if (instance == null){
            instance = new SDKProperties();
        }
        return instance;
    }

    /**
     * 根据sdk配置文件初始化
     * @param context 上下文
     * @throws Exception 读取或解析配置文件失败
     */
    public void init(Context context) throws Exception{
        Properties p = new Properties();
        try (InputStream is = context.getAssets().open("zy_config.properties")) {
            p.load(is);
        }
        // Each value is trimmed. If a key is missing, getProperty returns null and trim throws,
        // which init passes to its caller with the fields before it already assigned.
        gameId = p.getProperty("gameId").trim();
        gameKey = p.getProperty("gameKey").trim();
        mainActivityClass = p.getProperty("mainActivityClass").trim();
        gameScreenOrientation = p.getProperty("gameScreenOrientation").trim();
    }

    /**
     * 返回游戏ID
     * @return id
     */
    public String getGameId() {
        return gameId;
    }

    /**
     * 返回游戏Key
     * @return key
     */
    public String getGameKey() {
        return gameKey;
    }

    public String getMainActivityClass() {
        return mainActivityClass;
    }

    public String getGameScreenOrientation() {
        return gameScreenOrientation;
    }
}
