package com.my.android.adman.engines.commands;

/**
 * A command sent by Adman to its engines pool.
 */
public abstract class AdmanCommand {

    private final String name;

    protected AdmanCommand(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
