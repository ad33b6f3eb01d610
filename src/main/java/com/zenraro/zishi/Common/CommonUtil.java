package com.zenraro.zishi.Common;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Small helpers shared by the screens that save user data through URLs.
 */
public class CommonUtil {

    /** URL-encodes text as UTF-8 for a query parameter; null or empty gives "". */
    public static String toURLEncoded(String text) {
        if (text == null || text.equals("")) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    /** Uploads a picture to upLoadFileByApp; its reply (JSON with the picture's filepath) reaches callback. */
    public static void uploadImage(File file, Callback callback) {
        String[] names = file.getAbsolutePath().split("\\/");
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("imageFileName", names[names.length - 1])
                .addFormDataPart("upload", names[names.length - 1],
                        RequestBody.create(MediaType.parse("image/png"), file))
                .build();
        Request request = new Request.Builder()
                .post(requestBody)
                .url("https://www.app-server.example/upLoadFileByApp")
                .build();
        new OkHttpClient().newCall(request).enqueue(callback);
    }

    /** Saves one key@value through saveUserInfo and answers the server's result (SUCCESS when saved); call it off the main thread. */
    public static String saveUserInfo(String phoneNumber, String data) throws IOException {
        JSONObject reply = getJSON("https://www.app-server.example/saveUserInfo?phoneNumber=" + phoneNumber + "&data=" + toURLEncoded(data));
        Log.i("saveUserInfo", data + " -> " + reply);
        return reply.getString("result");
    }

    /** GETs a URL and answers its JSON reply; call it off the main thread. */
    public static JSONObject getJSON(String uriAPI) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uriAPI).openConnection();
        conn.setReadTimeout(5000);
        conn.setRequestMethod("GET");
        StringBuffer sb = new StringBuffer();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line);
        }
        return JSON.parseObject(sb.toString());
    }
}
