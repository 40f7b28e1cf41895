/*
 * Checks synchronously over HTTP whether a newer build is offered, and returns the parsed header
 * line and the rest of the reply.
 */
package com.brirobex.SoloTrial;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks the update script whether a newer version exists. It posts form field "v" =
 * Base64("edition,versionCode"), as fetchNotice does. The reply's first line is
 * "latestVersionCode,mandatory(0/1),apkUrl"; the rest is the HTML the update dialog shows.
 */
public class UpdateChecker {

	public static class UpdateInfo {
		public boolean updateAvailable;
		public boolean mandatory;
		/** The APK's URL */
		public String apkUrl;
		public String responseBody;
	}

	public UpdateInfo checkForUpdate(Context context) throws Exception {
		// Editions 8, 10 and 12 map to ND, SL and SS; every other edition reports UK.
		String edition = "UK";
		switch (SplashActivity.getEdition()) {
			case 8: edition = "ND"; break;
			case 10: edition = "SL"; break;
			case 12: edition = "SS"; break;
			default: break;
		}
		int version = context.getPackageManager().getPackageInfo("com.brirobex.SoloTrial", 0).versionCode;
		String rawP = edition + "," + version;

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost("http://notices.example/cgi-bin/update.py");
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("v", new String(android.util.Base64.encode(rawP.getBytes("utf-8"), android.util.Base64.NO_WRAP))));
		post.setEntity(new UrlEncodedFormEntity(params));

		// Blocks until the server replies, so this method does network I/O on whatever thread
		// calls it.
		HttpResponse response = client.execute(post);
		HttpEntity entity = response.getEntity();
		BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "utf-8"));
		// The limit of 3 keeps any commas in the APK URL inside the third field.
		String[] header = reader.readLine().split(",", 3);
		StringBuilder body = new StringBuilder();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			// Each body line gets its newline back, since readLine strips it.
			body.append(line).append("\n");
		}
		reader.close();

		UpdateInfo info = new UpdateInfo();
		// An update counts only when the server's versionCode is strictly greater than the
		// installed one; an equal code means no update.
		info.updateAvailable = Integer.parseInt(header[0].trim()) > version;
		// Mandatory is false whenever no update is available, whatever flag the server sends.
		info.mandatory = info.updateAvailable && header[1].trim().equals("1");
		info.apkUrl = header[2].trim();
		info.responseBody = body.toString();
		return info;
	}
}
