/*
 * Command that makes the pool resume the engine last started.
 */
package com.my.android.adman.engines.commands;

public class AdmanResumeCommand extends AdmanCommand {

    public AdmanResumeCommand() {
        super("resumeCommand");
    }
}
