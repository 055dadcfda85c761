/*
 * Implements every overload of the module callback interface by funnelling it into one recorder,
 * got(), which formats the arguments as one string, appends it to received and prints it under the
 * callback's name. The list lets the test poll for answers, as waitForStore does with its size.
 */
package com.beldavel.example;

import com.beldavel.LLActivity.ILLLibSetCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's side of ILLLibSetCallback: prints every callback it gets under its name and keeps
 * what came, as "OnCallback(arg, arg, ...)", for whoever reads it next.
 */
public class GameCallback implements ILLLibSetCallback {
    public final String name;
    /**
     * Holds one formatted entry per call, oldest first.
     */
    public final List<String> received = new ArrayList<>();

    public GameCallback(String name) {
        this.name = name;
    }

    /**
     * Returns null when nothing has been received yet.
     */
    public String last() {
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    private void got(Object... args) {
        // deepToString wraps the arguments in brackets and the regex strips only the outer pair:
        // got("gems", 3) gives "[gems, 3]", recorded as "OnCallback(gems, 3)", and got() gives
        // "OnCallback()".
        String call = "OnCallback(" + Arrays.deepToString(args).replaceAll("^\\[|]$", "") + ")";
        received.add(call);
        System.out.println("[" + name + "] " + call);
    }

    @Override public void OnCallback() { got(); }
    @Override public void OnCallback(String s) { got(s); }
    @Override public void OnCallback(String s, boolean b) { got(s, b); }
    @Override public void OnCallback(String s, int i) { got(s, i); }
    @Override public void OnCallback(String s1, String s2) { got(s1, s2); }
    @Override public void OnCallback(String s1, String s2, int i) { got(s1, s2, i); }
    @Override public void OnCallback(String s1, String s2, int i1, int i2) { got(s1, s2, i1, i2); }
    @Override public void OnCallback(String s1, String s2, boolean b1, boolean b2) { got(s1, s2, b1, b2); }
    @Override public void OnCallback(boolean b) { got(b); }
    @Override public void OnCallback(int i) { got(i); }
    @Override public void OnCallback(int i, boolean b) { got(i, b); }
    /**
     * The cast keeps the array as one argument; without it varargs would spread it, and ["a","b"]
     * would print as "OnCallback(a, b)" instead of "OnCallback([a, b])".
     */
    @Override public void OnCallback(String[] array) { got((Object) array); }
    @Override public void OnCallback(int i, String s1, String s2) { got(i, s1, s2); }
    @Override public void OnCallback(int i, String s) { got(i, s); }
    @Override public void OnCallback(int i1, int i2, String s) { got(i1, i2, s); }
    @Override public void OnCallback(int i1, int i2, String s1, String s2) { got(i1, i2, s1, s2); }
    @Override public void OnCallback(int i1, int i2, int i3, String s) { got(i1, i2, i3, s); }
    @Override public void OnCallback(int i1, int i2, int i3, String s1, String s2) { got(i1, i2, i3, s1, s2); }
}
