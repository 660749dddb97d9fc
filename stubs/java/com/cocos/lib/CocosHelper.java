/*
 * Stand-in for the Cocos engine's CocosHelper: only runOnGameThread, which the game calls.
 * The engine runs JavaScript on its own game thread; here one single thread runs the tasks in the
 * order they were handed in.
 */
package com.cocos.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CocosHelper {
    private static final ExecutorService GAME_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "cocos-game-thread");
        thread.setDaemon(true);
        return thread;
    });

    public static void runOnGameThread(Runnable runnable) {
        GAME_THREAD.execute(runnable);
    }
}
