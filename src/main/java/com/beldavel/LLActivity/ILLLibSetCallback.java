/*
 * Declares one method name with eighteen parameter lists, so a module chooses the overload by the
 * static types and order of what it passes: (String, int) and (int, String) are different methods.
 * Implementers must supply every overload, since none has a default body.
 */
package com.beldavel.LLActivity;

/**
 * The game's callback: each module answers through one of these overloads. The game implements
 * it; BeldaVelCallbackProxy forwards to it on the chosen thread.
 */
public interface ILLLibSetCallback {
    void OnCallback();
    void OnCallback(String messageString);
    void OnCallback(String messageString, boolean messageBool);
    void OnCallback(String messageString, int messageInt);
    void OnCallback(String messageString1, String messageString2);
    void OnCallback(String messageString1, String messageString2, int messageInt);
    void OnCallback(String messageString1, String messageString2, int messageInt1, int messageInt2);
    void OnCallback(String messageString1, String messageString2, boolean messageBool1, boolean messageBool2);
    void OnCallback(boolean messageBool);
    void OnCallback(int messageInt);
    void OnCallback(int messageInt, boolean messageBool);
    /**
     * A bare null argument cannot pick between this overload and OnCallback(String), since neither
     * parameter type is more specific, so such a call needs a cast.
     */
    void OnCallback(String[] messageStringArray);
    void OnCallback(int messageInt, String messageString1, String messageString2);
    void OnCallback(int messageInt, String messageString);
    void OnCallback(int messageInt1, int messageInt2, String messageString);
    void OnCallback(int messageInt1, int messageInt2, String messageString1, String messageString2);
    void OnCallback(int messageInt1, int messageInt2, int messageInt3, String messageString);
    void OnCallback(int messageInt1, int messageInt2, int messageInt3, String messageString1, String messageString2);
}
