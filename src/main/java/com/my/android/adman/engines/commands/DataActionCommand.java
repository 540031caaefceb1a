package com.my.android.adman.engines.commands;

import com.my.android.adman.models.AdmanDB;

/**
 * A data action ("dataActionLoadCommand"): loads the ad data from the server, or takes the db
 * given.
 */
public class DataActionCommand extends AdmanCommand {

    private final AdmanDB db;

    public DataActionCommand(String name) {
        this(name, null);
    }

    public DataActionCommand(String name, AdmanDB db) {
        super(name);
        this.db = db;
    }

    public AdmanDB getDb() {
        return db;
    }
}
