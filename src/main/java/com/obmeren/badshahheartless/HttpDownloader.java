package com.obmeren.badshahheartless;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP. The body goes to a ".part" file beside the target, which is
 * renamed to the target only when complete, so a failed or cancelled download leaves no target.
 */
public final class HttpDownloader {
    private HttpDownloader() {
    }

    /**
     * Throws IOException for a failed request, a status other than 200 or a Content-Type listed
     * in unacceptableMimeTypes. The listener hears the length (0 when unknown), then the bytes
     * read every getReportInterval bytes; when onProgress returns true the download stops and
     * this returns without a target.
     */
    public static void download(String fromUri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            long total = 0;
            try {
                total = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                // No length given: reported as 0, unknown.
            }
            listener.setTotalBytes(total);
            File part = new File(target.getPath() + ".part");
            boolean cancelled = false, complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long bytes = 0, nextReport = listener.getReportInterval();
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        cancelled = listener.onProgress(bytes);
                        nextReport = bytes + listener.getReportInterval();
                    }
                }
                complete = !cancelled;
            } finally {
                if (!complete) {
                    part.delete();
                }
            }
            if (complete && !part.renameTo(target)) {
                part.delete();
                throw new IOException("Cannot write " + target);
            }
        } finally {
            connection.disconnect();
        }
    }

    public interface DownloadListener {
        /** Bytes between two progress reports. */
        int getReportInterval();

        /** Returns true to cancel the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long total);
    }
}
