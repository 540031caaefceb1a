/*
 * Command that makes the pool stop and forget its active engine.
 */
package com.my.android.adman.engines.commands;

public class AdmanStopCommand extends AdmanCommand {

    public AdmanStopCommand() {
        super("stopCommand");
    }
}
