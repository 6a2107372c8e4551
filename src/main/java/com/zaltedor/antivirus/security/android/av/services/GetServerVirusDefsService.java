/*
 * Background service that keeps the local blacklist files in step with a server. Each request
 * reads the first line of a version file from the server and compares it with the version stored
 * in AppPrefs. Only when they differ does it download the apps blacklist and then the files
 * blacklist into private storage. Each file is written to a ".tmp" copy and renamed over the old
 * one, and the new version is stored only after both files are in place. Network errors are logged
 * and end the attempt.
 */
package com.zaltedor.antivirus.security.android.av.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class GetServerVirusDefsService extends IntentService {
	private static String TAG = "DB_DOWNLOAD";
	private static final String DB_URL = "http://virusdb.example/antivirus/virusdb/";
	private static final String DB_VERSION_FILENAME = "version.html";

	/**
	 * IntentService handles one request at a time on a worker thread; this name labels that
	 * thread.
	 */
	public GetServerVirusDefsService() {
		super(GetServerVirusDefsService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		CheckVersion();
	}

	private void CheckVersion(){
		URL url = null;

		try {
			//Open a connection to check if is there a new version available
			url = new URL (DB_URL + DB_VERSION_FILENAME);

			URLConnection uconn = url.openConnection();
			// Two-second limits on connecting and reading keep a slow server from holding the
			// worker for long.
			uconn.setReadTimeout(2000);
			uconn.setConnectTimeout(2000);
			InputStream is = uconn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String dbVersion = in.readLine();
			in.close();
			Log.d(TAG, "Version in server: " + dbVersion);

			//Read the locally stored defs. version
			String currentVersion = AppPrefs.getVirusDBVersion(getApplicationContext());
			//If there is a new version, download it
			if (dbVersion != null && !dbVersion.equals(currentVersion)){
				DownloadDatabase(dbVersion);
			}

		} catch (MalformedURLException e) {
			Log.d(TAG, "Malformed URL: " + url);
		} catch (IOException e) {
			Log.d(TAG, "Error connecting: " + url);
		}

	}

	private void DownloadDatabase(String version){
		try {
			URL url = new URL (DB_URL + "blacklist_apps.xml");
			String FILENAME = "blacklist_apps.xml";

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(2000);
			connection.setConnectTimeout(2000);
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);

			// connect
			connection.connect();
			// The download goes to a temporary file, which replaces the one in use only once it is
			// complete.
			FileOutputStream fos = openFileOutput(FILENAME + ".tmp", Context.MODE_PRIVATE);
			InputStream is = connection.getInputStream();
			byte[] buffer = new byte[1024];
			int len1 = 0 ;
			// read returns -1 at end of stream, which ends the loop.
			while ( (len1 = is.read(buffer)) > 0 ) {
				fos.write(buffer, 0, len1);
			}
			fos.close();
			connection.disconnect();
			// Only a complete download reaches this rename; an exception before it leaves the
			// previous file in place.
			getFileStreamPath(FILENAME + ".tmp").renameTo(getFileStreamPath(FILENAME));
			Log.d(TAG, "Apps file saved: " + FILENAME);

            url = new URL (DB_URL + "blacklist_files.xml");
			FILENAME = "blacklist_files.xml";

			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(2000);
			connection.setConnectTimeout(2000);
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);

			// connect
			connection.connect();
			fos = openFileOutput(FILENAME + ".tmp", Context.MODE_PRIVATE);
			is = connection.getInputStream();
			buffer = new byte[1024];
			len1 = 0 ;
			while ( (len1 = is.read(buffer)) > 0 ) {
				fos.write(buffer, 0, len1);
			}
			fos.close();
			connection.disconnect();
			getFileStreamPath(FILENAME + ".tmp").renameTo(getFileStreamPath(FILENAME));
			Log.d(TAG, "Files file saved: " + FILENAME);

			// Saved last, so if either download fails the stored version stays old and the next
			// check tries again.
			AppPrefs.saveVirusDBVersion(getApplicationContext(), version);

		} catch (IOException e) {
			Log.d(TAG, "Error:" + e);
		}
	}
}
