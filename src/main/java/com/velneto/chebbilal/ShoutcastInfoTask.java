/*
 * Runs on an AsyncTask worker. doInBackground builds the stats page URL from the stream URL,
 * fetches it with a browser-like user agent, read collects the whole body as UTF-8 text and parse
 * turns its one line into an AudioSource. Any I/O error, a status other than 200 or a field that
 * is not a number ends in null.
 */
package com.velneto.chebbilal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's figures on its server's stats page: 7.html at the stream URL's host and
 * port. The page's body holds one line, currentlisteners,status,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle (the song title may hold commas of its own). A failed request
 * or a page in another form gives null.
 */
class ShoutcastInfoTask extends TrackInfoTask<String> {

	/**
	 * Stats pages are often refused to clients that do not look like a browser.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Android)";

	ShoutcastInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected AudioSource doInBackground(String... uris) {
		try {
			// Surrounding spaces are trimmed because new URL would otherwise reject them.
			URL stream = new URL(uris[0].trim());
			// A stream URL with no explicit port has getPort() equal to -1, which this constructor
			// takes as the protocol's default port.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				connection.setRequestProperty("User-Agent", USER_AGENT);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return parse(read(connection.getInputStream()));
			} finally {
				// disconnect runs on every path, including the early return on a bad status and an
				// exception while reading.
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The figures of the page's line, with the markup around it dropped. Example:
	 * "<html><body>12,1,40,100,9,128,Artist - Song</body></html>" gives 12 listeners (9 unique),
	 * on the air, peak 40, maximum 100, 128 kbps, song "Artist - Song".
	 */
	private static AudioSource parse(String page) {
		// The limit of 7 leaves everything after the sixth comma in the last field, so
		// "1,1,2,3,1,64,A, B" keeps "A, B" as the title.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields means the page is in another form, for example an error page
		// with no commas.
		if (fields.length < 7) {
			return null;
		}
		try {
			AudioSource info = new AudioSource();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
