package com.belsara.klubrun;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.belsara.klubrun.model.LocationResultModel;
import com.belsara.klubrun.model.SystemModel;
import com.belsara.klubrun.model.UserModel;
import com.belsara.klubrun.web.RiceHttpK;
import com.belsara.klubrun.web.RiceHttpK.Companion.ShowToast;
import com.belsara.tool.ToastUtil;
import com.fangtao.ftlibrary.gson.StringNullAdapter;
import com.ohmerhe.kolley.request.Http;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.tencent.mmkv.MMKV;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * The application: sets up the HTTP layer and the stores, loads the system info, registers for
 * push to get the device token, and holds the signed-in user (kept across starts) and the live
 * activities. Written in Java so that instance/getInstance(), deviceToken/getDeviceToken() and the
 * like are one member each. The user is a field: a getUser() would clash with
 * ContextWrapper.getUser().
 */
public class MyApplication extends Application {

    private static final String TAG = "MyApplication";
    /** MMKV key of the signed-in user's JSON. */
    private static final String KEY_USER = "USER";
    /** MMKV key of the splash ad's JSON, read by MainActivity and ADActivity. */
    private static final String KEY_AD = "AD";
    private static final long RETRY_MS = 1000;

    public static MyApplication instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Activity> activities = new ArrayList<>();
    private final MutableLiveData<UserModel> liveUser = new MutableLiveData<>();
    private final MutableLiveData<LocationResultModel> liveLocation = new MutableLiveData<>();
    /** The signed-in user, or null when logged out. */
    @Nullable
    public volatile UserModel user;
    // Read by WelComeActivity's polling thread.
    private volatile SystemModel systemInfo;
    private volatile String deviceToken = "";

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        RiceHttpK.Companion.init(getString(R.string.base_url));
        Http.INSTANCE.init(this);
        MMKV.initialize(this);
        Logger.addLogAdapter(new AndroidLogAdapter());
        ToastUtil.INSTANCE.init(this);
        registerActivityLifecycleCallbacks(new ActivityStack());
        // WelComeActivity observes liveUser and opens MainActivity once it holds a user: the stored
        // one is there at once.
        user = getUserInfoFromLocal();
        if (user != null) liveUser.setValue(user);
        loadSystemInfo();
        registerPush();
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    @Nullable
    public SystemModel getSystemInfo() {
        return systemInfo;
    }

    public MutableLiveData<UserModel> getLiveUser() {
        return liveUser;
    }

    public MutableLiveData<LocationResultModel> getLiveLocation() {
        return liveLocation;
    }

    /** The user saved on this device, or null. */
    @Nullable
    public UserModel getUserInfoFromLocal() {
        return parseUser(MMKV.defaultMMKV().decodeString(KEY_USER));
    }

    /** Stores the user's JSON and makes it the current user at once. */
    public void saveUserInfo(String json) {
        UserModel saved = parseUser(json);
        if (saved == null) {
            Log.e(TAG, "not a user: " + json);
            return;
        }
        MMKV.defaultMMKV().encode(KEY_USER, json);
        user = saved;
        setLiveUser(saved);
    }

    /** Logs out: forgets the user here and on the device. */
    public void clear() {
        MMKV.defaultMMKV().encode(KEY_USER, null);
        user = null;
        setLiveUser(null);
    }

    /** Fetches the signed-in user again, then saves it and posts it to liveUser. */
    public void getUserInfoFromWeb() {
        final UserModel current = user;
        if (current == null) return;
        final String url = RiceHttpK.Companion.getUrl("user-info");
        Http.INSTANCE.post(request -> {
            request.setUrl(url);
            request.params(params -> {
                params.minus("access_token", current.getAccess_token());
                return Unit.INSTANCE;
            });
            request.onSuccess(bytes -> {
                String data = RiceHttpK.Companion.getResultString(this, bytes, url, ShowToast.NONE);
                if (!data.isEmpty()) saveUserInfo(data);
                return Unit.INSTANCE;
            });
            request.onFail(error -> {
                Log.e(TAG, "user-info: " + error.getMessage());
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    /** Fetches the splash ad and keeps its JSON under MMKV key "AD" for the next start. */
    public void getADFromWeb() {
        final String url = RiceHttpK.Companion.getUrl("start-ad");
        Http.INSTANCE.post(request -> {
            request.setUrl(url);
            request.onSuccess(bytes -> {
                String data = RiceHttpK.Companion.getResultString(this, bytes, url, ShowToast.NONE);
                MMKV.defaultMMKV().encode(KEY_AD, data);
                return Unit.INSTANCE;
            });
            request.onFail(error -> {
                Log.e(TAG, "start-ad: " + error.getMessage());
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    /** Finishes every live activity of the class with this name. */
    public void killActivity(String className) {
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass().getName().equals(className)) activity.finish();
        }
    }

    /** Loads the system info, retrying every second until it arrives. */
    private void loadSystemInfo() {
        final String url = RiceHttpK.Companion.getUrl("system-info");
        Http.INSTANCE.post(request -> {
            request.setUrl(url);
            request.onSuccess(bytes -> {
                String data = RiceHttpK.Companion.getResultString(this, bytes, url, ShowToast.NONE);
                SystemModel model = null;
                try {
                    if (!data.isEmpty()) model = StringNullAdapter.Companion.getGson().fromJson(data, SystemModel.class);
                } catch (RuntimeException e) {
                    Log.e(TAG, "system-info: " + e);
                }
                if (model != null) systemInfo = model;
                else handler.postDelayed(this::loadSystemInfo, RETRY_MS);
                return Unit.INSTANCE;
            });
            request.onFail(error -> {
                Log.e(TAG, "system-info: " + error.getMessage());
                handler.postDelayed(this::loadSystemInfo, RETRY_MS);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    /** Registers for push; the answer is the device token, sent to the server at login. */
    private void registerPush() {
        PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(@NonNull String token) {
                deviceToken = token;
            }

            @Override
            public void onFailure(@NonNull String s, @NonNull String s1) {
                Log.e(TAG, "push register: " + s + " " + s1);
                handler.postDelayed(MyApplication.this::registerPush, RETRY_MS);
            }
        });
    }

    private void setLiveUser(@Nullable UserModel value) {
        if (Looper.myLooper() == Looper.getMainLooper()) liveUser.setValue(value);
        else liveUser.postValue(value);
    }

    @Nullable
    private static UserModel parseUser(@Nullable String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            return StringNullAdapter.Companion.getGson().fromJson(json, UserModel.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Keeps the list of live activities for killActivity. */
    private class ActivityStack implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            activities.remove(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }
    }
}
