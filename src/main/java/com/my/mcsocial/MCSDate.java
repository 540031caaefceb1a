package com.my.mcsocial;

import java.util.Calendar;
import java.util.Date;

/**
 * Дата рождения: день, месяц (с 1) и необязательный год (0, если неизвестен).
 */
public class MCSDate {
    private final int mDay;
    private final int mMonth;
    private final int mYear;

    MCSDate(int day, int month) {
        this(day, month, 0);
    }

    MCSDate(int day, int month, int year) {
        mDay = day;
        mMonth = month;
        mYear = year;
    }

    public int day() { return mDay; }

    public int month() { return mMonth; }

    public int year() { return mYear; }

    /** Day, month and year are all known. */
    public boolean isComplete() {
        return mDay > 0 && mMonth > 0 && mYear > 0;
    }

    /** Midnight of the date, or null when it is not complete. */
    public Date toDate() {
        if (!isComplete()) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mYear, mMonth - 1, mDay);
        return c.getTime();
    }
}
