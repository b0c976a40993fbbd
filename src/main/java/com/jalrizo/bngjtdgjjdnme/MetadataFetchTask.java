package com.jalrizo.bngjtdgjjdnme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's metadata from its server's status page and parses it into a StreamInfo.
 * <p>
 * The status page is the Shoutcast-style "7.html" next to the stream: the stream location
 * http://host:port/ gives http://host:port/7.html, and http://host:port/live/stream.mp3 gives
 * http://host:port/live/7.html. Its body is one line of seven comma-separated fields:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title (which may itself hold commas).
 * <p>
 * Answers the Listener on the main thread: onResult with the metadata, or onError with
 * <ul>
 * <li>{@link #ERROR_NOT_STATUS_PAGE} (-1) and the page's HTML when the page is not such a status
 * page,</li>
 * <li>{@link #ERROR_CONNECTION} (-2) and a message when the page cannot be fetched (no
 * connection, an HTTP error status),</li>
 * <li>{@link #ERROR_BAD_VALUES} (-3) and the page's HTML when the page has the seven fields but a
 * count is not a number.</li>
 * </ul>
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamInfo>
{
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    public static final int ERROR_CONNECTION = -2;
    public static final int ERROR_BAD_VALUES = -3;

    /** The status page's name, resolved against the stream's location. */
    static final String STATUS_PAGE = "7.html";

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)(</body>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Answers a MetadataFetchTask on the main thread. */
    public interface Listener
    {
        void onResult(StreamInfo streamInfo);

        /**
         * @param errorMessage the page's HTML for -1 and -3, a description for -2
         * @param errorCode    one of the ERROR_ codes
         */
        void onError(String errorMessage, int errorCode);
    }

    private final Listener listener;
    private String errorMessage;
    private int errorCode;

    public MetadataFetchTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params)
    {
        String location = ((params != null) && (params.length > 0)) ? params[0] : null;
        String html;
        try {
            html = fetch(new URL(new URL(location), STATUS_PAGE));
        }
        catch (IOException e) {
            return fail(String.valueOf(e.getMessage()), ERROR_CONNECTION);
        }
        catch (RuntimeException e) {
            return fail(String.valueOf(e), ERROR_CONNECTION);
        }
        return parse(html);
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo)
    {
        if (listener == null) {
            return;
        }
        if (streamInfo != null) {
            listener.onResult(streamInfo);
        }
        else {
            listener.onError(errorMessage, errorCode);
        }
    }

    /** Parses a status page; null, with the error set, when it is not one. */
    StreamInfo parse(String html)
    {
        Matcher m = BODY.matcher(html);
        if (!m.find()) {
            return fail(html, ERROR_NOT_STATUS_PAGE);
        }
        String body = m.group(1).replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return fail(html, ERROR_NOT_STATUS_PAGE);
        }
        int[] counts = new int[6];
        try {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e) {
            return fail(html, ERROR_BAD_VALUES);
        }
        return new StreamInfo(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5],
                unescape(fields[6].trim()));
    }

    private StreamInfo fail(String message, int code)
    {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    private static String fetch(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers hand 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((out.size() < MAX_PAGE_BYTES) && ((n = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
            finally {
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }

    /** Turns the HTML entities a song title may carry back into characters. */
    static String unescape(String s)
    {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = (c == '&') ? s.indexOf(';', i) : -1;
            if ((end > i) && (end - i <= 10)) {
                String name = s.substring(i + 1, end);
                String value = entity(name);
                if (value != null) {
                    b.append(value);
                    i = end + 1;
                    continue;
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }

    private static String entity(String name)
    {
        if ("amp".equals(name)) return "&";
        if ("lt".equals(name)) return "<";
        if ("gt".equals(name)) return ">";
        if ("quot".equals(name)) return "\"";
        if ("apos".equals(name)) return "'";
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            }
            if (name.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
        }
        catch (IllegalArgumentException e) {
            // Not a character reference; kept as written.
        }
        return null;
    }
}
