// Stand-in for React Native's ReactContext: carries the current activity and records what is emitted to JS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final List<String> emitted = Collections.synchronizedList(new ArrayList<String>());
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Every JS module call is recorded as "method: arguments", e.g. "emit: [myEvent, {message=DENIED}]". */
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    emitted.add(method.getName() + ": " + Arrays.toString(args));
                    return null;
                }));
    }

    /**
     * Not in React Native; it gives the calls that getJSModule recorded.
     */
    public List<String> getEmitted() {
        return emitted;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Only stores the activity; React Native's also updates the lifecycle state and tells
     * lifecycle listeners.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        currentActivity.startActivityForResult(intent, code, bundle);
        return true;
    }
}
