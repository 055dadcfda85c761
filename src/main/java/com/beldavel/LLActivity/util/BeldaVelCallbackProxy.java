/*
 * Relays the OnCallback notifications shown here to a wrapped listener and chooses the thread they
 * are delivered on. Each overload packs its arguments into a Runnable and hands it to invoke.
 * Depending on the mode, invoke runs it at once, sends it to the activity's UI thread, or posts it
 * to a Handler captured in setup. The listener, the mode and the handler are private instance
 * state assigned only in setup. Calling setCallback again therefore swaps the listener or the
 * delivery mode for notifications sent afterwards.
 */
package com.beldavel.LLActivity.util;

import android.os.Handler;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;

public class BeldaVelCallbackProxy implements ILLLibSetCallback {

    //<editor-fold>🕴Interfaces🕴">
    public enum HandlerMode {NotControl, SaveThread, UiThread};
    //</editor-fold>🕴Interfaces🕴">

    //<editor-fold>🌌Fields🌌">
    private ILLLibSetCallback callback;
    /**
     * Read by invoke on each call, so a mode change applies to later notifications, while
     * Runnables already posted keep the thread they were sent to.
     */
    private HandlerMode handlerMode;
    /**
     * Bound to the Looper of the thread that last ran setup with SaveThread; the no-argument
     * Handler constructor throws on a thread that has no Looper.
     */
    private Handler handler;
    //</editor-fold>🌌Fields🌌">

    //<editor-fold>👪Lifecycle👪">
    public BeldaVelCallbackProxy()
    {
        // With no listener, invoke drops every notification until setCallback supplies one.
        setup(null, HandlerMode.NotControl);
    }

    public BeldaVelCallbackProxy(ILLLibSetCallback callback, HandlerMode handlerMode)
    {
        // Passing SaveThread here creates the Handler on the constructing thread, so construct on
        // the thread that should receive notifications.
        setup(callback, handlerMode);
    }
    //</editor-fold>👪Lifecycle👪">

    //<editor-fold>🖲ILLLibSetCallback🖲">
    @Override
    public void OnCallback() {
        // Arguments are captured by the Runnable now, but the listener field is read only when it
        // runs, so a listener swapped in before a posted Runnable executes is the one that
        // receives it.
        invoke(new Runnable() {
            @Override
            public void run() {
                // Checked again because invoke checked only at posting time; a UiThread or
                // SaveThread Runnable can run after setCallback(null) has cleared the listener,
                // and is then skipped.
                if(callback != null) {
                    callback.OnCallback();
                }
            }
        });
    }

    @Override
    public void OnCallback(String messageString) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageString);
                }
            }
        });
    }

    @Override
    public void OnCallback(String messageString, boolean messageBool) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageString, messageBool);
                }
            }
        });
    }

    @Override
    public void OnCallback(String messageString, int messageInt) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageString, messageInt);
                }
            }
        });
    }

    @Override
    public void OnCallback(String messageString1, String messageString2) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageString1, messageString2);
                }
            }
        });
    }

    @Override
    public void OnCallback(String messageString1, String messageString2, int messageInt) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageString1, messageString2, messageInt);
                }
            }
        });
    }

    @Override
    public void OnCallback(String messageString1, String messageString2, int messageInt1, int messageInt2) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageString1, messageString2, messageInt1, messageInt2);
                }
            }
        });
    }

    @Override
    public void OnCallback(String messageString1, String messageString2, boolean messageBool1, boolean messageBool2) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageString1, messageString2, messageBool1, messageBool2);
                }
            }
        });
    }

    @Override
    public void OnCallback(boolean messageBool) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageBool);
                }
            }
        });
    }

    @Override
    public void OnCallback(int messageInt) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageInt);
                }
            }
        });
    }

    @Override
    public void OnCallback(int messageInt, boolean messageBool) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageInt, messageBool);
                }
            }
        });
    }

    /**
     * The array reference itself is forwarded, so changes the sender makes to it before a posted
     * Runnable runs are seen by the listener.
     */
    @Override
    public void OnCallback(String[] messageStringArray) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageStringArray);
                }
            }
        });
    }

    @Override
    public void OnCallback(int messageInt, String messageString1, String messageString2) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageInt, messageString1, messageString2);
                }
            }
        });
    }

    @Override
    public void OnCallback(int messageInt, String messageString) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageInt, messageString);
                }
            }
        });
    }

    @Override
    public void OnCallback(int messageInt1, int messageInt2, String messageString) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageInt1, messageInt2, messageString);
                }
            }
        });
    }

    @Override
    public void OnCallback(int messageInt1, int messageInt2, String messageString1, String messageString2) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageInt1, messageInt2, messageString1, messageString2);
                }
            }
        });
    }

    @Override
    public void OnCallback(int messageInt1, int messageInt2, int messageInt3, String messageString) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageInt1, messageInt2, messageInt3, messageString);
                }
            }
        });
    }

    @Override
    public void OnCallback(int messageInt1, int messageInt2, int messageInt3, String messageString1, String messageString2) {
        invoke(new Runnable() {
            @Override
            public void run() {
                if(callback != null) {
                    callback.OnCallback(messageInt1, messageInt2, messageInt3, messageString1, messageString2);
                }
            }
        });
    }
    //</editor-fold>🖲ILLLibSetCallback🖲">

    //<editor-fold>🖲Public🖲">
    public void setCallback(ILLLibSetCallback callback) {
        // Keeps the current mode, but setup still gets a non-null mode, so under SaveThread a
        // fresh Handler is bound to this calling thread.
        setup(callback, handlerMode);
    }

    /**
     * Passing null as the mode changes only the listener and keeps the existing mode and Handler.
     */
    public void setCallback(ILLLibSetCallback callback, HandlerMode handlerMode) {
        setup(callback, handlerMode);
    }
    //</editor-fold>🖲Public🖲">

    //<editor-fold>🛠Private🛠">
    private void setup(ILLLibSetCallback callback, HandlerMode handlerMode) {
        this.callback = callback;
        // A null mode keeps the previous mode and its handler. With the public constructors the
        // mode is never null on first setup unless passed null, which would make invoke throw.
        if(handlerMode != null) {
            // The handler is reset with the mode, so it exists only while the mode is SaveThread.
            this.handler = null;
            this.handlerMode = handlerMode;
            if (this.handlerMode == HandlerMode.SaveThread) {
                // Captures the calling thread's Looper; Runnables posted through it run on that
                // thread in the order they were posted.
                this.handler = new Handler();
            }
        }
    }

    private void invoke(Runnable runnable) {
        // With no listener nothing is run or posted, so notifications sent while unset are lost
        // rather than queued.
        if (callback != null) {
            switch (this.handlerMode) {
                // Runs synchronously on the sender's thread; the listener finishes before
                // OnCallback returns.
                case NotControl: {
                    runnable.run();
                    break;
                }
                case UiThread: {
                    // runOnUiThread runs at once when already on the UI thread and otherwise
                    // posts; the activity comes from the static LLActivity.getSelfInstance().
                    LLActivity.getSelfInstance().runOnUiThread(runnable);
                    break;
                }
                case SaveThread: {
                    // Returns immediately; the Runnable runs later on the Handler's thread.
                    this.handler.post(runnable);
                    break;
                }
                // Reached only by enum constants without a case above, which are then handled
                // inline like NotControl.
                default: {
                    runnable.run();
                }
            }
        }
    }
    //</editor-fold>🛠Private🛠">


}
