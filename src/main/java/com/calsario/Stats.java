/*
 * Collects gameplay analytics as a single shared instance. Each recording method builds an event
 * object, turns it into a JSON string and hands it to the EventController, which caches it in the
 * EventStore. init must run first; onStart, onStop and the recording methods throw
 * IllegalStateException until it has finished. Cached events are sent in four cases: on every
 * record in test mode, once the cache holds 20 events and an ADID is known, when the last started
 * activity stops, and from a 60-second timer while any activity is started. The activity count and
 * the controller are shared between caller threads and the timer thread, which is why the
 * synchronized methods exist.
 */
package com.calsario;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calsario.event.GoodsEvent;
import com.calsario.event.IEvent;
import com.calsario.event.LoginEvent;
import com.calsario.event.PayEvent;
import com.calsario.event.StageEvent;
import com.calsario.event.UpdateChannelEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 游戏统计的类, 进行游戏相关的数据统计. 使用单例模式.
 */
public class Stats {
    /**
     * Event classes also pass this tag when they write log warnings.
     */
    public static final String TAG = "Stats";
    /**
     * Used both as the first delay and as the delay between timer runs. Because the delay is
     * fixed, the next onTimer starts 60 seconds after the previous one returns.
     */
    public static final int TIMER_UPDATE_SECONDS = 60;
    /**
     * Outside test mode, the 20th cached event triggers a send if an ADID is known. The 19th never
     * does.
     */
    private static final int EVENT_QUEUE_SIZE_THRESHOLD = 20;

    /**
     * When true, every recorded event sends the cache at once, skipping both the threshold and the
     * ADID check.
     */
    private boolean _isTestMode = false;
    private boolean _enableLogging = true;
    /**
     * Counts activities that have started and not yet stopped. onStart and onStop keep it at zero
     * or above and fire their hooks only on the 0→1 and 1→0 changes.
     */
    private int _activityCount;

    /**
     * Set only as the last step of init, so an init that throws leaves the API unusable.
     */
    private boolean _inited = false;
    private Context _context;
    private EventStore _eventStore;
    private EventController _eventController;
    private ScheduledExecutorService _timerService;

    /**
     * 获取单例的Stats对象
     * @return 单例的Stats对象
     */
    public static Stats getInstance() {
        // The instance is built when SingletonHolder is first loaded, and the JVM does that once.
        return SingletonHolder.instance;
    }

    /**
     * 对游戏数据统计的初始化. 需要在使用前调用初始化函数, 否则API无法使用.
     * 初始化时会启动定时器(timer service), 并异步获取ADID.
     * @param context 安卓系统的Context
     * @param serverUrl 进行游戏数据统计服务器的URL
     * @param signkey 游戏在服务器上项目的Key, 用于鉴权
     */
    public synchronized void init(Context context, String serverUrl, String signkey) {
        _context = context;

        _eventStore = new EventStore(context);
        String uuid = UUIDHelper.getUUID(_context);
        // A repeated init ends the previous timer and sender threads before replacing them.
        if (_timerService != null) {
            _timerService.shutdown();
        }
        if (_eventController != null) {
            _eventController.shutdown();
        }
        // 创建一个定时器, 定期上传缓存的游戏数据统计事件
        _timerService = Executors.newSingleThreadScheduledExecutor();
        _timerService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                onTimer();
            }
        }, TIMER_UPDATE_SECONDS, TIMER_UPDATE_SECONDS, TimeUnit.SECONDS);

        // The application context's package name identifies the app to the EventController.
        String bundleId = _context.getApplicationContext().getPackageName();
        String appVersion = "";
        // If the package lookup fails, the exception is ignored and these defaults are kept: an
        // empty version name and version code 1.
        int appVersionCode = 1;
        try {
            PackageInfo info =_context.getPackageManager().getPackageInfo(bundleId, 0);
            appVersion = info.versionName;
            appVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String deviceInfo = String.format("BRAND=%s,MANUFACTURER=%s,MODEL=%s,SDKVERSION=%d,PACKAGEVERSION=%s", Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, appVersion);
        _eventController = new EventController(serverUrl, signkey, _eventStore, bundleId, uuid, deviceInfo, appVersionCode, appVersion);
        // ADID是异步获取的, 获取后通过回调函数设置
        ADIDHelper.getAdid(context, new ADIDHelper.AdidListener(){
            @Override
            public void onFetchAdid(String adid) {
                // This runs whenever the ADID arrives. Until then, hasAdid decides whether the
                // threshold send in sendEventsIfNeeded happens.
                _eventController.setAdid(adid);
            }
        });
        _inited = true;
    }

    /**
     * 生命周期的函数: 当Activity启动时调用此函数, 增加活动的计数.
     */
    public synchronized void onStart() {
        if (!_inited)
            throw new IllegalStateException("init must be called before onStart");
        // With two started activities the count is 2, and only the first onStart called
        // onStartTrigger.
        _activityCount++;
        if (_activityCount == 1) {
            onStartTrigger();
        }
    }

    /**
     * An empty hook, called only when the first activity starts.
     */
    void onStartTrigger() {
    }

    /**
     * 生命周期的函数: 当Activity停止时调用此函数, 减少活动的计数.
     * 当没有活动的Activity时, 上传缓存的游戏数据统计事件.
     */
    public synchronized void onStop() {
        if (!_inited)
            throw new IllegalStateException("init must be called before onStop");
        // Rejects an unmatched stop so the count can never go below zero.
        if (_activityCount == 0)
            throw new IllegalStateException("must call onStart before onStop");

        _activityCount--;
        if (_activityCount == 0) {
            onStopTrigger();
        }
    }

    /**
     * 记录一次用户登录游戏的游戏数据统计事件.
     */
    public void login() {
        // Each recording method follows this pattern: build the event, dump it to JSON, then pass
        // it to recordEvent, which throws if init has not run.
        IEvent event = new LoginEvent();
        recordEvent(event.dump());
    }

    /**
     * 记录一次渠道号更新的游戏数据统计事件.
     * @param channel 更新后的渠道号字符串
     */
    public void updateChannel(String channel) {
        IEvent event = new UpdateChannelEvent(channel);
        recordEvent(event.dump());
    }

    /**
     * 记录一次充值的游戏数据统计事件.
     * @param orderid 订单ID
     * @param productId 商品ID
     * @param level 用户等级
     * @param time 充值的时间
     * @param modifyType 修改类型
     * @param modifyAmount 修改的数量
     */
    public void pay(String orderid, String productId, int level, int time, int modifyType, int modifyAmount) {
        IEvent event = new PayEvent(orderid, productId, level, time, modifyType, modifyAmount);
        recordEvent(event.dump());
    }

    /**
     * 记录一次关卡数据的游戏数据统计事件.
     * @param stageId 关卡ID
     * @param passed 是否通过
     * @param time 时间
     * @param playTime 在关卡上花费的时间
     */
    public void stage(int stageId, int passed, int time, int playTime) {
        IEvent event = new StageEvent(stageId, passed, time, playTime);
        recordEvent(event.dump());
    }

    /**
     * 记录一次使用道具的游戏数据统计事件.
     * @param item 道具名称
     * @param amount 使用的数量
     */
    public void useGoods(String item, int amount) {
        IEvent event = new GoodsEvent(item, amount);
        recordEvent(event.dump());
    }

    /**
     * When the last activity stops, the cache is sent no matter how large it is or whether an ADID
     * is known.
     */
    void onStopTrigger() {
        sendEvents();
    }

    /**
     * Synchronized so that caching an event and checking the threshold form one step with respect
     * to the timer and the lifecycle calls.
     */
    private synchronized void recordEvent(String eventJSON) {
        if (!_inited)
            throw new IllegalStateException("init must be called before onStop");
        _eventController.cacheEvent(eventJSON);
        sendEventsIfNeeded();
    }

    synchronized void onTimer() {
        // Sends only while an activity is started. In the background, cached events wait for the
        // threshold or the next stop.
        boolean sessionActive = _activityCount > 0;
        if (sessionActive) {
            if (_eventStore.getEventsCached().length > 0) {
                _eventController.sendEventsCached();
            }
        }
    }

    /**
     * 清除(删除)缓存的游戏数据统计事件.
     */
    public synchronized void clear() {
        // The store is null before the first init, so calling clear earlier does nothing.
        if (_eventStore != null)
            _eventStore.clear();
    }

    void sendEventsIfNeeded() {
        if (_isTestMode) {
            _eventController.sendEventsCached();
        } else {
            if (_eventStore.getEventsCached().length >= EVENT_QUEUE_SIZE_THRESHOLD) {
                if (_eventController.hasAdid()) {
                    sendEvents();
                }
            }
        }
    }

    /**
     * Sends without checking the threshold or the ADID.
     */
    void sendEvents() {
        _eventController.sendEventsCached();
    }

    /**
     * Event classes read this flag through isLoggingEnabled before writing warnings.
     */
    void setLoggingEnabled(boolean enable) {
        _enableLogging = enable;
    }

    /**
     * 设置是否开启测试模式. 如果开启测试模式, 每次记录事件后立即发送缓存的事件. 默认没有开启测试模式.
     * @param testmode 是否开启测试模式.
     */
    public void setTestMode(boolean testmode) {
        this._isTestMode = testmode;
    }

    /**
     * 返回现在是否打开日志.
     * @return 是否打开日志
     */
    public boolean isLoggingEnabled() {
        return _enableLogging;
    }

    private static class SingletonHolder {
        static final Stats instance = new Stats();
    }

    /**
     * Returns Unix time in whole seconds, narrowed to int.
     */
    public static int currentTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
