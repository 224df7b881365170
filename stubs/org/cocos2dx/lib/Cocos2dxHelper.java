package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper (the engine is not rebuilt here): only
 * runOnGLThread, which runs each task in turn on one thread standing in for the GL thread.
 */
public class Cocos2dxHelper {
    /**
     * A plain thread, not Cocos2d-x's renderer.
     */
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public static void runOnGLThread(Runnable task) {
        GL_THREAD.execute(task);
    }
}
