/*
 * Resolves the URL of a named service by querying a bootstrap server over HTTP and caching the
 * first server address in the reply. getServiceSync builds the request with buildServiceUrl and
 * fetches it with readUrl. When the first fetch yields nothing, it retries once through a proxy
 * address, then parses the JSON. getServiceASync runs the same lookup on a new thread. The static
 * productId, bootstrapServerUrl and isBootstrapUs fields are shared by every call and decide the
 * query and target, so they should be set before the first lookup.
 */
package com.syneto.bootstrapservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BootstrapService {
	/**
	 * Keyed by the service name followed directly by the product id. Entries are only added, so a
	 * later setBootstrapServerURL does not replace URLs already cached.
	 */
	public final static ConcurrentHashMap<String, URL> serviceCache = new ConcurrentHashMap<String, URL>();
	public static String productId = "";
	public static String bootstrapServerUrl = "";
	public static boolean isBootstrapUs=false;
	
	public interface ServiceListener {
		void onServiceReceived(URL url);
	}
	
	/**
	 * Returns the body with line breaks removed, or "" for any non-200 status or I/O error. Only
	 * the connect timeout is set, at 5 seconds.
	 */
	public static String readUrl(URL url) {
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			urlConnection.setConnectTimeout(5000);
			urlConnection.connect();
			if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = urlConnection.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
					StringBuilder stringBuilder = new StringBuilder();
					String temp;
					while((temp = bufferedReader.readLine()) != null)
						stringBuilder.append(temp);
					return stringBuilder.toString();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * With a null argument, the listener, if present, gets null at once on the calling thread.
	 * Otherwise it is called on a new background thread, so UI work in it must be posted to the
	 * main thread.
	 */
	public static void getServiceASync(final Context context, final String service, final String productId, final ServiceListener listener) {
		if(context == null || service == null || productId == null || listener == null) {
			if(listener != null)
				listener.onServiceReceived(null);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				listener.onServiceReceived(getServiceSync(context, service, productId));
			}
		}).start();
	}
	
	public static void getServiceASync(final Context context, final String service, final ServiceListener listener) {
		getServiceASync(context, service, productId, listener);
	}
	
	public static URL getServiceSync(final Context context, final String service, final String productId) {
		try {
			// Network access is not allowed on the main thread
			if(Looper.myLooper() == Looper.getMainLooper())
				return null;
			if(context == null || service == null || productId == null)
				return null;
			// The cache is checked after the main-thread test, so even cached names give null on
			// the main thread.
			if(serviceCache.containsKey(service + productId))
				return serviceCache.get(service + productId);
			String data;
			URL url = buildServiceUrl(context, service, productId, false);
			if(url != null)
				data = readUrl(url);
			else
				return null;
			// An empty body, whether from an error or a non-200 reply, triggers one retry through
			// the proxy variant of the same server.
			if(data.isEmpty()) {
				url = buildServiceUrl(context, service, productId, true);
				if(url != null)
					data = readUrl(url);
				else
					return null;
			}
			if(data.isEmpty())
				return null;
			// Expects {"status":0,"services":{<service>:{"servers":[...]}}} and uses only the
			// first server. A missing key or bad URL is caught and gives null, and failures are
			// not cached, so every call retries.
			JSONObject jsonObject = new JSONObject(data);
			if(jsonObject.getInt("status") != 0)
				return null;
			JSONObject services = jsonObject.getJSONObject("services");
			JSONObject temp = services.getJSONObject(service);
			JSONArray serverUrls = temp.getJSONArray("servers");
			url = new URL(serverUrls.getString(0));
			serviceCache.put(service + productId, url);
			return url;
		} catch (MalformedURLException | JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static URL getServiceSync(final Context context, final String service) {
		return getServiceSync(context, service, productId);
	}
	
	/**
	 * Returns "" when the meta-data key is absent, or the app has no meta-data at all.
	 */
	public static String getMetaDataString(Context context, String key) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getApplicationInfo().packageName;
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Object output = applicationInfo.metaData == null ? null : applicationInfo.metaData.get(key);
			// A meta-data value that is not a String makes this cast throw, and that exception is
			// not caught.
			if(output != null)
				return (String) output;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static URL buildServiceUrl(Context context, String service, String productId, boolean useProxy) {
		Uri uri;
		boolean autoDiscovery;
		// With no override, the base comes from the APP_TYPE meta-data: "Official", "Staging", or
		// any other value, including "" when absent. Each has a direct and a proxy address, and
		// auto discovery is always on.
		if(bootstrapServerUrl == null || bootstrapServerUrl.isEmpty()) {
			String appType = getMetaDataString(context, "com.syneto.common.APP_TYPE");
			if (appType.equals("Official")) {
				if (useProxy)
					uri = Uri.parse("https://bootstrap-prx.vendor.example/index.php/");
				else
					uri = Uri.parse("https://bootstrap.vendor.example/index.php/");
			} else if (appType.equals("Staging")) {
				if (useProxy)
					uri = Uri.parse("https://bootstrap-stg-prx.vendor.example/index.php/");
				else
					uri = Uri.parse("https://bootstrap-stg.vendor.example/index.php/");
			} else {
				if (useProxy)
					uri = Uri.parse("https://bootstrap-rd-prx.vendor.example/index.php/");
				else
					uri = Uri.parse("https://bootstrap-rd.vendor.example/index.php/");
			}
			autoDiscovery = true;
		}
		else{
			// An override gets "index.php" appended to its own path, and auto discovery is on only
			// when setBootstrapServerURL matched its fixed host name.
			uri = Uri.parse(bootstrapServerUrl);
			uri = uri.buildUpon().appendPath("index.php").build();
			autoDiscovery = isBootstrapUs;
		}

		// Produces <base>/index.php/get_service?app_id=…&service=…&auto_discovery=1 or 0, with
		// product_id added only when non-empty.
		Uri.Builder uriBuilder = uri.buildUpon()
			.appendPath("get_service")
			.appendQueryParameter("app_id", getMetaDataString(context, "com.syneto.common.APP_ID"))
			.appendQueryParameter("service", service)
			.appendQueryParameter("auto_discovery", autoDiscovery? "1" : "0");
		if(!productId.isEmpty())
			uriBuilder.appendQueryParameter("product_id", productId);
		uri = uriBuilder.build();
		try {
			return new URL(uri.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Null is stored as "", which leaves product_id out of requests.
	 */
	public static void setProductID(String input) {
		if(input == null)
			input = "";
		productId = input;
	}

	public static void setBootstrapServerURL(String serverUrl) {
		if(serverUrl == null)
			serverUrl = "";
		bootstrapServerUrl = serverUrl;
		isBootstrapUs = bootstrapServerUrl.contains("bootstrap-us.vendor.example");
	}
}
