/*
 * Two synchronized sets link the main thread and the worker: onStartCommand records each request's
 * URI in queued and a CANCEL for a queued URI in cancelled, while onHandleIntent runs downloads
 * one at a time on the worker thread and clears both entries when each ends. download checks
 * cancelled before connecting and before every read, so a cancel stops the copy after at most one
 * more buffer. A DOWNLOADING broadcast always comes first, then PROGRESS broadcasts and one
 * closing result.
 */
package com.velneto.chebbilal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URI per intent, in turn, to a file: the body goes to TO_PATH.part and is renamed
 * to TO_PATH when complete. Reports by local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR) that carry the request's extras. CANCEL takes effect in onStartCommand, on
 * the main thread, for a download that is running or still queued.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.velneto.chebbilal.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.velneto.chebbilal.FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/** URIs of the requests taken in and not yet finished. */
	private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
	/** URIs among those whose download is to stop; the copy loop checks it. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * super still queues a CANCEL intent, which onHandleIntent then ignores, so the service stops
	 * itself as usual.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String uri = intent != null ? intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI) : null;
		if (uri != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// A CANCEL for a URI not yet taken in, or already finished, is dropped, so it
				// cannot cancel a later request for that URI.
				if (queued.contains(uri)) cancelled.add(uri);
			} else {
				queued.add(uri);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		try {
			download(intent, uri);
		} finally {
			// Runs on every exit, including a thrown exception, so a URI never stays marked after
			// its request ends.
			queued.remove(uri);
			cancelled.remove(uri);
		}
	}

	private void download(Intent request, String uri) {
		File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// Writing to a separate .part file keeps a partial body from ever appearing under TO_PATH.
		File temp = new File(target.getPath() + ".part");
		broadcast("DOWNLOADING", request);
		HttpURLConnection connection = null;
		try {
			if (!cancelled.contains(uri)) {
				connection = (HttpURLConnection) new URL(uri).openConnection();
				String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
				if (accept != null) connection.setRequestProperty("Accept", accept);
				// getContentType connects and reads the response headers; only the part before the
				// first ; is compared, lower-cased, so text/html; charset=utf-8 is checked as
				// text/html.
				String type = connection.getContentType();
				String mimeType = type != null ? type.split(";")[0].trim() : "";
				ArrayList<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
				if (refused != null && refused.contains(mimeType.toLowerCase(Locale.US))) {
					error(request, "Unacceptable content type " + type);
					return;
				}
				// -1 when the server sends no length; it is passed on as the total unchanged.
				long total = connection.getContentLength();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[16384];
					long done = 0;
					long lastReport = 0;
					int n;
					// The cancel check comes first, so no further read blocks once the URI is
					// cancelled.
					while (!cancelled.contains(uri) && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						long now = System.currentTimeMillis();
						// lastReport starts at 0, so the first chunk always reports; after that at
						// most one PROGRESS broadcast goes out per 500 ms.
						if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
							lastReport = now;
							Intent progress = new Intent(BROADCAST + "PROGRESS").putExtras(request);
							progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
							progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
							send(progress);
						}
					}
				} finally {
					out.close();
					in.close();
				}
			}
			// Also reached when the cancel came before connecting, in which case nothing was
			// written this time.
			if (cancelled.contains(uri)) {
				temp.delete();
				broadcast("CANCELLED", request);
			} else if (temp.renameTo(target)) {
				broadcast("DOWNLOADED", request);
			} else {
				temp.delete();
				error(request, "Unable to write " + target);
			}
		} catch (IOException e) {
			temp.delete();
			error(request, e.toString());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private void error(Intent request, String message) {
		send(new Intent(BROADCAST + "ERROR").putExtras(request)
				.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(String name, Intent request) {
		send(new Intent(BROADCAST + name).putExtras(request));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
