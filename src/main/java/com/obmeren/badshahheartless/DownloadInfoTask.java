package com.obmeren.badshahheartless;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's Shoutcast status page "/7.html", whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * On the main thread it first reports the response to LoadCallback.onResponse, then hands the
 * LoadResult (LoadResult.empty() when there is none) to onLoaded.
 */
public class DownloadInfoTask extends LoadTask<String, LoadResult> {
    /*
     * Response codes. The screens remember the text of the two codes that tell the stream has no
     * usable status page (-1, -3) as their "LastBad7Html" and fetch no page again while the stream
     * URI equals it; so for the failure codes the text is the stream URI.
     */
    /** The page was read and parsed; the text is the page. */
    static final int RESPONSE_OK = 0;
    /** The server answered with an HTTP error status: it serves no status page. Text: stream URI. */
    static final int RESPONSE_HTTP_ERROR = -1;
    /** The server could not be reached or stopped answering; worth another try. Text: stream URI. */
    static final int RESPONSE_NO_CONNECTION = -2;
    /** The page is not a status page. Text: stream URI. */
    static final int RESPONSE_UNPARSEABLE = -3;

    public interface LoadCallback {
        void onLoaded(LoadResult result);

        void onResponse(String text, int code);
    }

    private final LoadCallback callback;
    private String responseText;
    private int responseCode;

    public DownloadInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... uri) {
        String page;
        responseText = uri[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri[0]), "/7.html").openConnection();
            // Shoutcast servers answer other user agents with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    responseCode = RESPONSE_HTTP_ERROR;
                    return LoadResult.empty();
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            responseCode = RESPONSE_NO_CONNECTION;
            return LoadResult.empty();
        }
        LoadResult result = parse(page);
        if (result == null) {
            responseCode = RESPONSE_UNPARSEABLE;
            return LoadResult.empty();
        }
        responseText = page;
        responseCode = RESPONSE_OK;
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        callback.onResponse(responseText, responseCode);
        callback.onLoaded(result);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** The status in the page's body, or null when the body does not hold the seven fields. */
    private static LoadResult parse(String page) {
        String lower = page.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The song title, last, may itself hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
