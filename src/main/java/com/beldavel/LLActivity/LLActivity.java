package com.beldavel.LLActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity that Android starts. The modules find it through getSelfInstance() and register
 * handlers that receive its activity results and its destruction.
 */
public class LLActivity extends Activity {
    private static final String TAG = LLActivity.class.getSimpleName();

    //<editor-fold>🌌Fields🌌">
    public static LLActivity selfInstance;
    /**
     * Static, since the modules are per-process singletons that register their handler once.
     */
    private static final List<ActivityListenerImpl> handlers = new ArrayList<>();
    //</editor-fold>🌌Fields🌌">

    //<editor-fold>👪Lifecycle👪">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A later created instance replaces this one as what getSelfInstance returns.
        selfInstance = this;
        LLCustomDebug.logDebug(TAG, "Created");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Iterates a copy so a handler may register further handlers while being called without
        // breaking the loop.
        for (ActivityListenerImpl handler : new ArrayList<>(handlers)) {
            // The first handler that takes the result ends the search.
            if (handler.onActivityResult(requestCode, resultCode, data)) {
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unlike results, every handler is told, all before super.onDestroy.
        for (ActivityListenerImpl handler : new ArrayList<>(handlers)) {
            handler.onDestroy();
        }
        super.onDestroy();
    }
    //</editor-fold>👪Lifecycle👪">

    //<editor-fold>🖲Public🖲">
    public static LLActivity getSelfInstance() {
        return selfInstance;
    }

    /**
     * No duplicate check: a handler added twice is called twice on destruction.
     */
    public void AddHandler(ActivityListenerImpl handler) {
        handlers.add(handler);
    }
    //</editor-fold>🖲Public🖲">
}
