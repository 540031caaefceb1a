/*
 * Wraps an in-memory BasicCookieStore and mirrors it into preferences. The constructor loads a
 * Java-serialized cookie list stored as Base64 text, and each change that alters the store writes
 * the whole list back. The CookieStore methods are synchronized on the instance, so save always
 * sees a consistent store.
 */
package com.my.android.adman.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.my.android.adman.Tracer;
import com.my.android.adman.enums.PrefsKeys;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A cookie store kept in the cookie preferences, so the ad server's cookies outlive the process.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String COOKIES_KEY = "cookies";

    private final BasicCookieStore store = new BasicCookieStore();
    private final SharedPreferences preferences;

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PrefsKeys.COOKIE_PREFS_NAME, Context.MODE_PRIVATE);
        // When nothing has been saved yet the result is null and the store starts empty.
        String saved = preferences.getString(COOKIES_KEY, null);
        if (saved != null) {
            try {
                // Decoding with DEFAULT also accepts the NO_WRAP text that save writes.
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.DEFAULT)));
                for (Object cookie : (List<?>) in.readObject()) {
                    // The cast relies on save having written Cookie objects; any failure here is
                    // only logged and keeps the cookies added before it.
                    store.addCookie((Cookie) cookie);
                }
            } catch (Exception e) {
                Tracer.d("cookies not read: " + e.getMessage());
            }
        }
        // Dropping expired cookies at load also rewrites the preferences when any were removed.
        clearExpired(new Date());
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        store.addCookie(cookie);
        save();
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        // Saves only when something was removed, so a check with nothing expired does not write.
        boolean cleared = store.clearExpired(date);
        if (cleared) {
            save();
        }
        return cleared;
    }

    @Override
    public synchronized void clear() {
        store.clear();
        save();
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Written as an ArrayList, the List type the constructor casts back to; a cookie that
            // is not Serializable makes the write fail, which is only logged and leaves the
            // previously saved text.
            out.writeObject(new ArrayList<Cookie>(store.getCookies()));
            out.close();
            // commit writes synchronously on the calling thread while the instance lock is held.
            preferences.edit().putString(COOKIES_KEY, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            Tracer.d("cookies not saved: " + e.getMessage());
        }
    }
}
