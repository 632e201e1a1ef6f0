/*
 * Callback the SDK invokes when it wants the game to quit.
 */
package com.obratix.android.callbacklistener;

/**
 * SDK要求游戏退出时的回调
 */
public interface ExitCallbackListener {

    void onExit();
}
