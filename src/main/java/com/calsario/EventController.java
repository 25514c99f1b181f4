/*
 * Queues analytics payloads in an EventStore and sends them to a server on one background thread.
 * sendEvent puts a payload straight on the send list, while cacheEvent holds payloads in a
 * separate cached list. sendEventsCached later wraps all cached payloads into one signed JSON
 * envelope with device and build fields and moves it to the send list. tick submits an
 * EventProcessor only when the send list is non-empty and no earlier run is still active. Signing
 * sorts keys, joins values with "#", appends the key and hashes the result with MD5.
 */
package com.calsario;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventController {

    private ExecutorService _executor;
    /**
     * Handle for the latest processor run; tick checks it so a new run is submitted only once the
     * previous one is done.
     */
    private Future<?> _processorFuture;
    private final EventStore _eventStore;
    private String _serverUrl;
    private String _signKey;
    private String _uuid;
    /**
     * Null until setAdid is called, and hasAdid reports exactly that; an empty string still counts
     * as set.
     */
    private String _adid;
    private String _deviceInfo;
    private String _game;
    private int _versionCode;
    private String _versionName;
    private static final String SEP = "#";

    EventController(String serverUrl,
                    String signKey,
                    final EventStore eventStore,
                    String game,
                    String uuid,
                    String deviceInfo,
                    int versionCode,
                    String versionName) {
        _serverUrl = serverUrl;
        _signKey = signKey;
        _eventStore = eventStore;
        _game = game;
        _uuid = uuid;
        _deviceInfo = deviceInfo;
        _versionCode = versionCode;
        _versionName = versionName;
    }

    public void setAdid(String adid) {
        _adid = adid;
    }

    public boolean hasAdid() {
        return _adid != null;
    }

    void sendEvent(String events) {
        _eventStore.addEventToSend(events);
        // Starts the sender at once; a run that is already active reads the store on each pass, so
        // it also picks up this new entry.
        tick();
    }

    void cacheEvent(String events) {
        _eventStore.addEventCached(events);
    }

    void sendEventsCached() {
        // Snapshot of the cached list. Removal later uses this snapshot, so entries cached in the
        // meantime stay unless they equal one of these.
        List<String> events = _eventStore.getEventsCachedList();
        if (events.size() == 0) {
            return;
        }
        JSONArray eventArray = new JSONArray();
        JSONObject jsonData = new JSONObject();
        try {
            for (String e : events) {
                JSONObject obj = new JSONObject(e);
                eventArray.put(obj);
            }
            jsonData.put("uuid", _uuid);
            jsonData.put("adid", _adid);
            jsonData.put("version_code", _versionCode);
            jsonData.put("version_number", _versionName);
            jsonData.put("device_info", _deviceInfo);
            jsonData.put("game", _game);
            jsonData.put("data", eventArray);
            // The sign is computed after every other field is in place, so it covers uuid, adid,
            // versions, device info, game and all events; the "sign" key itself is added last and
            // is not part of its own input.
            jsonData.put("sign", sign(jsonData, _signKey));
        } catch (JSONException exception) {
            if (Stats.getInstance().isLoggingEnabled()) {
                Log.e(Stats.TAG, "cached json error, clear store :" + exception);
            }
        }

        _eventStore.removeEventsCached(events);
        sendEvent(jsonData.toString());
    }

    void tick() {
        if (_eventStore.isEmptyEventsToSend()) {
            return;
        }

        // Null on first use. isDone is also true for a run that stopped on a failed post, so the
        // next tick retries from the head of the list.
        if (_processorFuture == null || _processorFuture.isDone()) {
            ensureExecutor();
            _processorFuture = _executor.submit(new EventProcessor(_eventStore, _serverUrl));
        }
    }

    void ensureExecutor() {
        if (_executor == null) {
            // A single thread keeps posts in order and stops two runs from posting the same head
            // entry at once.
            _executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Lets a running post finish, then ends the sender thread.
     */
    void shutdown() {
        if (_executor != null) {
            _executor.shutdown();
        }
    }

    /**
     * 数据签名.
     *
     * @param jsonObject JSONObject
     * @param signKey    秘钥
     * @return MD5 签名
     * @throws JSONException
     */
    String sign(JSONObject jsonObject, String signKey) throws JSONException {
        // 获取待签名字符串
        String result = getSignStr(jsonObject);
        // 添加秘钥
        result += SEP + signKey;
        // 返回MD5
        return md5(result);
    }

    /**
     * Hex-encodes the MD5 digest of the string's bytes with two lowercase digits per byte; for
     * example, byte 0x0a becomes "0a". Returns "" if MD5 is unavailable.
     */
    final String md5(String s) {
        String str = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString
                // gives "ff" rather than "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // toHexString drops the leading zero, so values below 16 get one pad digit.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            str = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 按键名排序拼接待签名字符串
     *
     * @param jsonObject JSONObject
     * @return 以 # 分隔的字符串
     * @throws JSONException
     */
    String getSignStr(JSONObject jsonObject) throws JSONException {
        // Values are visited in key order; nested objects and each object in an array are
        // flattened recursively in place, and values are joined with "#". For
        // {"b":2,"a":{"y":1,"x":"q"}} the result is "q#1#2". Key names never enter the string.
        String result = "";
        // TreeMap sorts keys in natural String order, so the result does not depend on the order
        // in which JSONObject iterates its keys.
        Map<String, Object> sortedFields = new TreeMap<>();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = jsonObject.get(key);
            sortedFields.put(key, value);
        }
        String sep = "";
        for (Map.Entry<String, Object> entry : sortedFields.entrySet()) {
            Object entryValue = entry.getValue();
            if (entryValue instanceof JSONObject) {
                result += sep + getSignStr((JSONObject) entryValue);
            } else if (entryValue instanceof JSONArray) {
                // Every array element must be a JSONObject, or getJSONObject throws JSONException.
                // An empty array adds nothing but still sets the separator for the next value.
                for (int i = 0; i < ((JSONArray) entryValue).length(); i++) {
                    result += sep + getSignStr(((JSONArray) entryValue).getJSONObject(i));
                }
            } else {
                result += sep + entryValue.toString();
            }
            sep = SEP;
        }
        return result;
    }
}
