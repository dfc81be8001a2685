/*
 * Both request methods go through open, which applies the shared timeout and any non-empty cookie.
 * POST writes the encoded form as the body and GET appends it as a query, and both end in read,
 * which turns a 200 reply into the result array. returnBitMap takes its own path: it decodes the
 * stream directly and puts the cookies in the static firstCookie, which all callers share.
 */
package com.torlarel.www.ceslogistics.Tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form-encoded requests to the server. The request methods return {"success", body, cookies},
 * where cookies are the reply's Set-Cookie values as "name=value;" pairs. Any failure returns
 * "fail" as the first element.
 */
public class HttpUtils {
    /**
     * Connect and read timeout in milliseconds, shared by every request.
     */
    public static int timeOut = 20000;
    /**
     * The cookie of the last returnBitMap reply.
     */
    public static String firstCookie;

    /**
     * Same POST with no Cookie header.
     */
    public static String[] loginByPost(String url, Map<String, String> params, String encoding) {
        return loginByPost(url, params, encoding, null);
    }

    public static String[] loginByPost(String url, Map<String, String> params, String encoding, String cookie) {
        try {
            HttpURLConnection conn = open(url, cookie);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The charset named here and the one used for the body bytes are the same encoding,
            // e.g. "utf-8".
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
            // An empty map sends an empty body.
            byte[] body = encode(params, encoding).getBytes(encoding);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // A non-200 status comes back from read as {"fail", code, ""}, not as an exception.
            return read(conn, encoding);
        } catch (Exception e) {
            e.printStackTrace();
            // The second element holds the exception text, e.g. a timeout after timeOut
            // milliseconds.
            return new String[]{"fail", e.toString(), ""};
        }
    }

    public static String[] loginByGet(String url, Map<String, String> params, String encoding, String cookie) {
        try {
            String query = encode(params, encoding);
            // Params {"a": "x y"} give url?a=x+y; an empty map leaves the URL as it is.
            HttpURLConnection conn = open(query.length() > 0 ? url + "?" + query : url, cookie);
            conn.setRequestMethod("GET");
            return read(conn, encoding);
        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{"fail", e.toString(), ""};
        }
    }

    public static Bitmap returnBitMap(String url) {
        return returnBitMap(url, null);
    }

    /**
     * Fetches an image and keeps the reply's cookie in firstCookie.
     */
    public static Bitmap returnBitMap(String url, String cookie) {
        try {
            HttpURLConnection conn = open(url, cookie);
            InputStream in = conn.getInputStream();
            // Cookies are read before decoding, so firstCookie is set even when the image can't be
            // decoded.
            firstCookie = getCookies(conn);
            // Undecodable data gives null, which reaches the caller as is.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static HttpURLConnection open(String url, String cookie) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeOut);
        conn.setReadTimeout(timeOut);
        // Null or "" sends no Cookie header.
        if (!TextUtils.isEmpty(cookie)) {
            conn.setRequestProperty("Cookie", cookie);
        }
        return conn;
    }

    private static String encode(Map<String, String> params, String encoding) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Pairs follow the map's iteration order; a null key or value makes URLEncoder throw,
        // which the callers turn into a fail result.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), encoding));
        }
        return sb.toString();
    }

    private static String[] read(HttpURLConnection conn, String encoding) throws Exception {
        // getResponseCode sends the request if that hasn't happened yet, so GET needs no explicit
        // connect; 201 or 204 also counts as fail here.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return new String[]{"fail", String.valueOf(conn.getResponseCode()), ""};
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The body is gathered in 4 KB chunks and decoded only at the end, so a multi-byte
        // character split across two chunks stays whole.
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return new String[]{"success", new String(out.toByteArray(), encoding), getCookies(conn)};
    }

    /**
     * Joins the name=value part of every Set-Cookie header, e.g. "sid=ab12;uin=42;".
     */
    private static String getCookies(HttpURLConnection conn) {
        StringBuilder sb = new StringBuilder();
        // Header index 0 is the status line, whose key is null, so the walk starts at 1 and stops
        // at the first null key after the last header.
        for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
            if (conn.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                // Attributes after the first ';' are dropped: "sid=ab12; Path=/" adds "sid=ab12;".
                sb.append(conn.getHeaderField(i).split(";")[0]).append(';');
            }
        }
        return sb.toString();
    }
}
