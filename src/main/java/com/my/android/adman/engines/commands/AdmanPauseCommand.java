/*
 * Command that makes the pool pause the engine last started.
 */
package com.my.android.adman.engines.commands;

public class AdmanPauseCommand extends AdmanCommand {

    public AdmanPauseCommand() {
        super("pauseCommand");
    }
}
