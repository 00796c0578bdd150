/*
 * Sends a URL-encoded form POST over HttpURLConnection and reads the whole reply into a UTF-8
 * string.
 */
package com.selsafen.utils;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public final class HttpUtils {

    /**
     * POSTs the pairs as an url-encoded form and returns the answer's body; any answer but 200
     * throws.
     */
    public static String postForm(String url, List<NameValuePair> params) throws IOException {
        // Builds name=value pairs joined by '&', with both sides URL-encoded as UTF-8. For
        // example, name "a b" with value "x&y" becomes "a+b=x%26y". An empty list sends an empty
        // body.
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting and each read may each wait up to 10 seconds before a timeout raises an
            // IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200, including other 2xx codes, raises an IOException that
            // names the code and the URL, so callers never see an error body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // The finally block disconnects after success and after every exception thrown inside
            // the try.
            connection.disconnect();
        }
    }
}
