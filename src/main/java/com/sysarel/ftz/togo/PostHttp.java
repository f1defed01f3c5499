/*
 * Sends a URL-encoded form by HTTP POST with a JWT in the Authorization header, and returns the
 * response body decoded as UTF-8.
 */
package com.sysarel.ftz.togo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class PostHttp {

    /**
     * POST 表单（UTF-8），jwt 放在 Authorization 头，返回应答正文
     */
    public static String doTaskPost(String url, List<NameValuePair> list, String jwt)
            throws IOException {
        // Joins name=value pairs with '&' and percent-encodes each side as UTF-8. For example,
        // pairs (user, 李) and (amount, 0.01) become user=%E6%9D%8E&amount=0.01. URLEncoder turns a
        // space into '+'.
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : list) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        // The connection is disconnected in the finally block, so it is released both on success
        // and when any exception escapes.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connecting and reading each give up after ten seconds with a SocketTimeoutException,
            // which is an IOException passed on to the caller.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            // The token is sent exactly as given, with no scheme prefix added.
            connection.setRequestProperty("Authorization", jwt);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // getInputStream throws an IOException for HTTP error statuses (400 and up), so only
            // bodies of successful replies are returned.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body in chunks of up to 4096 bytes until read returns -1 at the end
                // of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
