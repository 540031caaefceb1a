package com.my.mcsocial;

/** Runs work off the main thread. */
class MCSThreadUtil {
    static void invokeInBackground(Runnable runnable) {
        new Thread(runnable, "MCSocial").start();
    }
}
