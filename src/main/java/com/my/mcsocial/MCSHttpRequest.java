/*
 * Sends GET or form POST requests over HttpURLConnection and returns the response body decoded as
 * UTF-8. Both paths end in read, which checks the status and always disconnects.
 */
package com.my.mcsocial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Простые HTTP-запросы: текст ответа или IOException (включая ответы с кодом 400 и выше).
 */
class MCSHttpRequest {

    static String get(String url) throws IOException {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    /** Posts the query of url as a form to the address before "?". */
    static String post(String url) throws IOException {
        int q = url.indexOf('?');
        HttpURLConnection c = (HttpURLConnection) new URL(q < 0 ? url : url.substring(0, q)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        try {
            out.write((q < 0 ? "" : url.substring(q + 1)).getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws IOException {
        try {
            // Reading the code sends the request and waits for the reply, so a 404 ends here
            // before any body is read.
            if (c.getResponseCode() >= 400) {
                throw new IOException("HTTP " + c.getResponseCode() + " from " + c.getURL());
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks until read reports the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
