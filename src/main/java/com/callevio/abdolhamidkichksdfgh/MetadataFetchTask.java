/*
 * Asks the server of a stream uri for its status page and turns the seven fields into a
 * TrackInfoResult. doInBackground keeps the uri and a failure code in fields, and onPostExecute
 * reads them to call the listener. The body read is capped, so a server that answers with audio
 * does not keep the task reading.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches a live stream's status from its server's SHOUTcast page /7.html, whose body holds
 * seven comma-separated fields: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and song title. On failure the listener hears the stream uri with a
 * negative code first; it always gets a result, empty on failure.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackInfoResult> {
    public interface ResultListener {
        void onResult(TrackInfoResult result);

        void onFailure(String uri, int code);
    }

    /** The server answered, but not with the seven fields. */
    public static final int BAD_HTML = -1;
    /** The server could not be reached or did not answer in time. */
    public static final int NO_CONNECTION = -2;
    /** The server refused the page or is not a SHOUTcast server. */
    public static final int NOT_SHOUTCAST = -3;

    private final ResultListener listener;
    private String uri;
    /**
     * Zero until doInBackground sets one of the negative codes; any nonzero value makes
     * onPostExecute call onFailure.
     */
    private int failure;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfoResult doInBackground(String... uris) {
        // Kept for onFailure.
        uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            try {
                // SHOUTcast servers send the audio stream itself to clients that are not browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // getContentType connects. A non-200 answer, or a type other than text/html,
                // counts as NOT_SHOUTCAST.
                String type = connection.getContentType();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("text/html")) {
                    failure = NOT_SHOUTCAST;
                    return TrackInfoResult.empty();
                }
                String page = read(connection.getInputStream());
                // Lowercased copies find the tags in any case. The text between <body> and </body>
                // is used, or the whole page when the tags are missing or out of order.
                int body = page.toLowerCase(Locale.US).indexOf("<body>");
                int end = page.toLowerCase(Locale.US).indexOf("</body>");
                // The limit of 7 keeps commas in the song title inside the last field:
                // "5,1,10,100,4,128,A, B" gives the title "A, B".
                String[] fields = (body >= 0 && end > body ? page.substring(body + 6, end) : page).split(",", 7);
                if (fields.length == 7) {
                    // The constructor order differs from page order: status, current, unique,
                    // peak, max, bitrate, then the title with HTML entities decoded by
                    // Html.fromHtml.
                    return new TrackInfoResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                            Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                            Integer.parseInt(fields[5].trim()), Html.fromHtml(fields[6]).toString().trim());
                }
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            // counted as a page without the seven fields
        } catch (IOException e) {
            failure = NO_CONNECTION;
            return TrackInfoResult.empty();
        }
        // Reached when fewer than seven fields were found or a number would not parse.
        failure = BAD_HTML;
        return TrackInfoResult.empty();
    }

    /** At most 8 KB, so an audio stream sent instead of the page is not read on. */
    private static String read(InputStream in) throws IOException {
        // Fills the buffer until it is full or the stream ends. A multi-byte character cut at the
        // 8192 boundary decodes as a replacement character.
        byte[] buffer = new byte[8192];
        int length = 0;
        int count;
        while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) != -1) {
            length += count;
        }
        return new String(buffer, 0, length, StandardCharsets.UTF_8);
    }

    @Override
    protected void onPostExecute(TrackInfoResult result) {
        // On failure onFailure comes first, then onResult with the empty result.
        if (failure != 0) {
            listener.onFailure(uri, failure);
        }
        listener.onResult(result);
    }
}
