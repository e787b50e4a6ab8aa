/*
 * Wraps three POST form requests to a gateway and returns their JSON. getClientVersion reads the
 * data object into AppVersionData. getServerInfo sends the company code, OS name and installed
 * version name. getServerNotice sends the company code and a language. Each returns the response
 * within the same call, so the caller waits on the network.
 */
package kr.pelvomex.k_messenger.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.ArrayList;

import kr.pelvomex.k_messenger.application.GlobalApplication;
import kr.pelvomex.k_messenger.data.AppVersionData;
import kr.pelvomex.k_messenger.model.request.BasicNameValuePair;

import org.json.JSONObject;

public class ChatHttpClientUtils {

    public static AppVersionData getClientVersion() {
        String version = "";

        // Any failure here, whether in package lookup, the request or a missing JSON key, is
        // printed and turns into a null result.
        try {
            PackageInfo pInfo = null;
            pInfo = GlobalApplication.INSTANCE.getPackageManager().getPackageInfo(GlobalApplication.INSTANCE.getPackageName(), 0);
            version = pInfo.versionName;

            ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            nvps.add(new BasicNameValuePair("osName", "android"));

            String url = "https://gw.messenger.example/app/update";
            UrlConnectionBuilder builder = new UrlConnectionBuilder(url).setMethod("POST").setValues(nvps);
            UrlConnectionResponse resp = builder.execute();

            JSONObject json = resp.getJSONObject();
            JSONObject data = json.getJSONObject("data");

            Log.d("ChatHttpClientUtils", "getClientVersion (line 89): object = " + data.toString());

            // getString throws JSONException when a key is absent, so all three keys are required
            // for a non-null result.
            String vsn = data.getString("version");
            String newVersionUrl = data.getString("url");
            String minVsn = data.getString("minVersion");

            return new AppVersionData(vsn, newVersionUrl, minVsn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject getServerInfo(String domain) {
        String result = "";
        // If the package lookup fails, the version stays an empty string and the request is still
        // sent.
        try {
            PackageInfo pInfo = GlobalApplication.INSTANCE.getPackageManager().getPackageInfo(GlobalApplication.INSTANCE.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        nvps.add(new BasicNameValuePair("companyCode", domain));
        nvps.add(new BasicNameValuePair("osName", "android"));
        nvps.add(new BasicNameValuePair("version", result));
        String url = "https://gw.messenger.example/app/server";
        UrlConnectionBuilder builder = new UrlConnectionBuilder(url).setMethod("POST").setValues(nvps);
        UrlConnectionResponse resp = builder.execute();

        // Unlike getClientVersion, nothing here catches failures, so they reach the caller.
        return resp.getJSONObject();
    }

    public static JSONObject getServerNotice(Context context, String domain, String lang) {
        ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

        nvps.add(new BasicNameValuePair("companyCode", domain));
        nvps.add(new BasicNameValuePair("lang", lang));

        String url = "https://gw.messenger.example/app/notice";
        UrlConnectionBuilder builder = new UrlConnectionBuilder(url).setMethod("POST").setValues(nvps);
        UrlConnectionResponse resp = builder.execute();

        return resp.getJSONObject();
    }
}
