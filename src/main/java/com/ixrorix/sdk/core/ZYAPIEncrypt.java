/*
 * Builds an encrypted request body from key-value parameters. A caller starts with on and chains
 * add calls into one shared map. It then calls encrypt, which turns the map into JSON, encrypts it
 * with XXTea using the configured game key and adds a short header in front. A later put replaces
 * an earlier one with the same key, which lets a caller override values from a merged base map.
 */
package com.ixrorix.sdk.core;

import com.ixrorix.sdk.libx.ByteConvert;
import com.ixrorix.sdk.libx.encrypt.XXTea;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API接口参数与加密
 */

public class ZYAPIEncrypt {

    private final HashMap<String, Object> map;

    private ZYAPIEncrypt(HashMap<String, Object> map) {
        this.map = map;
    }

    public static ZYAPIEncrypt on(String key, Object val) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, val);
        return new ZYAPIEncrypt(map);
    }

    public ZYAPIEncrypt add(String key, Object val) {
        map.put(key, val);
        return this;
    }

    public ZYAPIEncrypt add(HashMap<String, Object> map) {
        this.map.putAll(map);
        return this;
    }

    /**
     * If JSONObject.put throws, the remaining entries are skipped, because the try covers the
     * whole loop. org.json drops a key whose value is null, so a null parameter is left out of the
     * JSON.
     */
    public EncryptBean encrypt() {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        byte[] data = XXTea.encrypt(jsonObject.toString().getBytes(), SDKProperties.get().getGameKey().getBytes());
        int version = 1;
        // Integer.parseInt throws NumberFormatException if the configured game id is not a plain
        // decimal integer.
        int gameId = Integer.parseInt(SDKProperties.get().getGameId());
        // 1字节版本号 + 4字节游戏ID + 加密数据
        ByteBuffer bfEncryptData = ByteBuffer.allocate(data.length + (Integer.SIZE / 8 + 1));
        bfEncryptData.order(ByteOrder.LITTLE_ENDIAN);
        bfEncryptData.put(ByteConvert.Int2Bytes_LE(version)[0]);
        bfEncryptData.putInt(gameId);
        bfEncryptData.put(data);
        // The plaintext JSON is kept in the bean next to the framed bytes.
        return new EncryptBean(version, gameId, jsonObject.toString(), bfEncryptData.array());
    }

    /**
     * Returns the live map, so changes made through it affect a later encrypt.
     */
    public HashMap<String, Object> getMap() {
        return map;
    }

    public static class EncryptBean {
        public int version;
        public int gameId;
        public String data;
        public byte[] encryptData;

        public EncryptBean(int version, int gameId, String data, byte[] encryptData) {
            this.version = version;
            this.gameId = gameId;
            this.data = data;
            this.encryptData = encryptData;
        }

        @Override
        public String toString() {
            // The text covers version, gameId and the plaintext JSON, but not encryptData.
            final StringBuffer ret = new StringBuffer();
            ret.append("{");
            ret.append("version=");
            ret.append(version);
            ret.append(", gameId=");
            ret.append(gameId);
            ret.append(", data='");
            ret.append(data);
            ret.append("'");
            ret.append("}");
            return ret.toString();
        }
    }
}
