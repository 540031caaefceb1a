package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Talks to the MRGS server. Every request is an item {"GET": map, "POST": map, "FILE": path}: the GET
 * part goes into the query with the app and device ids, the POST part is sent as a form, or a FILE's
 * bytes as the body. Requests run one at a time on one thread.
 */
public class MRGSTransferManager {
	private static final String SERVER_URL = "https://mrgs.example/";

	/** Items waiting to be sent, oldest first; an item that fails stays for the next attempt. */
	private static final MRGSList _buffer = new MRGSList();
	private static final ExecutorService _worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "MRGSTransferManager");
			t.setDaemon(true);
			return t;
		}
	});

	public static void addToSendingBuffer(MRGSMap params) {
		synchronized (_buffer) {
			_buffer.add(params);
		}
		sendBuffer();
	}

	/** Sends the waiting items in order in the background, stopping at the first failure. */
	static void sendBuffer() {
		execute(new Runnable() {
			public void run() {
				while (true) {
					MRGSMap item;
					synchronized (_buffer) {
						if (_buffer.isEmpty())
							return;
						item = (MRGSMap) _buffer.get(0);
					}
					if (request(item) == null)
						return;
					synchronized (_buffer) {
						_buffer.remove(item);
					}
				}
			}
		});
	}

	static void execute(Runnable task) {
		_worker.execute(task);
	}

	/** Sends one item and returns the answer's text, or null on a failure or a status other than 2xx. */
	static String request(MRGSMap item) {
		try {
			MRGSMap get = new MRGSMap("appId", MRGSApplication.instance().getAppId(), "mrgsId", MRGSDevice.instance().getOpenUDID(), "platform", "android");
			get.putAll((MRGSMap) item.objectForKey("GET"));
			MRGSMap post = item.objectForKey("POST") instanceof MRGSMap ? (MRGSMap) item.objectForKey("POST") : new MRGSMap();
			byte[] body;
			String contentType = "application/x-www-form-urlencoded";
			if (item.objectForKey("FILE") != null) {
				File file = new File(item.objectForKey("FILE").toString());
				get.put("file", file.getName());
				try (InputStream in = new FileInputStream(file)) {
					body = read(in);
				}
				contentType = "application/octet-stream";
			} else
				body = MRGS.formatForHTTP(post, null).getBytes("UTF-8");

			HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + "?" + MRGS.formatForHTTP(get, null)).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
			if (connection.getResponseCode() / 100 != 2) {
				MRGSLog.error("MRGS server answered " + connection.getResponseCode() + " to " + get);
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(read(in), "UTF-8");
			}
		} catch (Exception ex) {
			MRGSLog.error("MRGS request failed", ex);
			return null;
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		return bytes.toByteArray();
	}
}
