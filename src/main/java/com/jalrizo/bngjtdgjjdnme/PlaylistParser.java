/*
 * Turns fetched playlist text into AudioItem lists, dispatching on the list type to an M3U, PLS or
 * RSS reader. The M3U and PLS readers walk the text line by line; the RSS reader steps through
 * pull-parser events and tracks whether it is inside an item. All three share resolve to make
 * locations absolute and nameOf to title tracks that have no title. No state is kept between
 * calls.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a fetched M3U list, PLS list or podcast RSS feed into tracks. Entries with a length of
 * -1 (the lists' mark for an endless stream) become live streams, all others remote files.
 * Relative locations are resolved against the address the list came from.
 */
final class PlaylistParser
{
    private PlaylistParser()
    {
    }

    /**
     * Any type other than M3U, PLS or PODCAST is refused with an IOException, so callers may pass
     * any type and handle one exception.
     */
    static List<AudioItem> parse(AudioItem.Type type, String text, String baseUrl) throws IOException
    {
        switch (type)
        {
            case M3U:
                return parseM3u(text, baseUrl);
            case PLS:
                return parsePls(text, baseUrl);
            case PODCAST:
                return parseRss(text, baseUrl);
            default:
                throw new IOException("Not an expandable type: " + type);
        }
    }

    private static String resolve(String baseUrl, String location)
    {
        try
        {
            return URI.create(baseUrl).resolve(location.trim()).toString();
        }
        catch (IllegalArgumentException e)
        {
            return location.trim();
        }
    }

    static List<AudioItem> parseM3u(String text, String baseUrl)
    {
        List<AudioItem> result = new ArrayList<AudioItem>();
        String title = null;
        boolean live = false;

        // Splits on LF or CRLF line ends.
        for (String raw : text.split("\r?\n"))
        {
            String line = raw.trim();

            // An #EXTINF line sets the title and live flag for the next location line only.
            // Example: "#EXTINF:-1,Radio One" gives length "-1", so live, and title "Radio One";
            // "#EXTINF:123" has no comma, so the title is null and nameOf names the track.
            if (line.startsWith("#EXTINF:"))
            {
                String info = line.substring("#EXTINF:".length());
                int comma = info.indexOf(',');
                String length = (comma >= 0) ? info.substring(0, comma).trim() : info.trim();
                live = length.startsWith("-1");
                title = (comma >= 0) ? info.substring(comma + 1).trim() : null;
            }
            else if (line.length() > 0 && !line.startsWith("#"))
            {
                String uri = resolve(baseUrl, line);
                result.add(new AudioItem(uri, (title != null) ? title : nameOf(uri), "",
                        live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE));
                // Reset after each entry, so an #EXTINF line never carries over to a later
                // location.
                title = null;
                live = false;
            }
        }

        return result;
    }

    static List<AudioItem> parsePls(String text, String baseUrl) throws IOException
    {
        // Keys are lowercased, so "File1" and "file1" meet; a repeated key keeps the last value.
        Map<String, String> values = new HashMap<String, String>();
        boolean header = false;

        for (String raw : text.split("\r?\n"))
        {
            String line = raw.trim();

            // The [playlist] line may appear anywhere; it has no '=', so it never enters the map.
            if (line.equalsIgnoreCase("[playlist]"))
            {
                header = true;
            }

            int eq = line.indexOf('=');

            // eq > 0 skips lines with no key, such as "=x", as well as lines without '='.
            if (eq > 0)
            {
                values.put(line.substring(0, eq).trim().toLowerCase(java.util.Locale.US),
                        line.substring(eq + 1).trim());
            }
        }

        if (!header)
        {
            throw new IOException("Not a PLS list");
        }

        List<AudioItem> result = new ArrayList<AudioItem>();

        // Entries are read from file1 upward and stop at the first missing number, so with file1
        // and file3 only file1 is read. NumberOfEntries is not consulted.
        for (int i = 1; values.containsKey("file" + i); i++)
        {
            String uri = resolve(baseUrl, values.get("file" + i));
            String title = values.get("title" + i);
            String length = values.get("length" + i);
            boolean live = (length != null) && length.startsWith("-1");
            result.add(new AudioItem(uri, (title != null) ? title : nameOf(uri), "",
                    live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE));
        }

        return result;
    }

    /**
     * Each item with an enclosure becomes a track: its title, its description (or summary), the
     * feed's author as artist, the feed's title as album and the year of its pubDate.
     */
    static List<AudioItem> parseRss(String text, String baseUrl) throws IOException
    {
        List<AudioItem> result = new ArrayList<AudioItem>();

        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns prefixed names such as
            // "itunes:summary" whole, which the tag tests below depend on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(text));

            String channelTitle = null;
            String channelAuthor = null;
            boolean inItem = false;
            boolean sawChannel = false;
            String title = null;
            String description = null;
            String enclosure = null;
            String pubDate = null;
            String author = null;

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG)
                {
                    String tag = parser.getName();

                    if ("channel".equals(tag))
                    {
                        sawChannel = true;
                    }
                    else if ("item".equals(tag))
                    {
                        inItem = true;
                        // Starting an item clears the previous item's fields, so a missing tag
                        // never inherits a value.
                        title = description = enclosure = pubDate = author = null;
                    }
                    else if ("enclosure".equals(tag) && inItem)
                    {
                        // No url attribute leaves this null, and the item is skipped at its end
                        // tag.
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                    else if ("title".equals(tag))
                    {
                        // nextText throws when the element holds child elements, which fails the
                        // whole feed as "Not an RSS feed".
                        String value = parser.nextText().trim();

                        if (inItem)
                        {
                            title = value;
                        }
                        else if (channelTitle == null)
                        {
                            channelTitle = value;
                        }
                    }
                    else if (("description".equals(tag) || "itunes:summary".equals(tag)) && inItem)
                    {
                        String value = parser.nextText().trim();

                        // Whichever of description or itunes:summary first gives non-empty text is
                        // kept.
                        if (description == null || description.length() == 0)
                        {
                            description = value;
                        }
                    }
                    else if ("pubDate".equals(tag) && inItem)
                    {
                        pubDate = parser.nextText().trim();
                    }
                    else if ("itunes:author".equals(tag) || "author".equals(tag))
                    {
                        String value = parser.nextText().trim();

                        if (inItem)
                        {
                            author = value;
                        }
                        else
                        {
                            // Outside an item each author tag overwrites the last, and items that
                            // end later use the latest.
                            channelAuthor = value;
                        }
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
                {
                    inItem = false;

                    // Items without a non-empty enclosure url are dropped, and every kept item is
                    // a FILE; the -1 live rule does not apply to feeds.
                    if (enclosure != null && enclosure.length() > 0)
                    {
                        String uri = resolve(baseUrl, enclosure);
                        AudioItem item = new AudioItem(uri, (title != null) ? title : nameOf(uri),
                                description, AudioItem.Type.FILE);
                        item.artist = (author != null) ? author : channelAuthor;
                        item.album = channelTitle;
                        item.year = yearOf(pubDate);
                        result.add(item);
                    }
                }
            }

            // A well-formed document with no channel element is refused even when items were
            // collected.
            if (!sawChannel)
            {
                throw new IOException("Not an RSS feed");
            }
        }
        catch (XmlPullParserException e)
        {
            throw new IOException("Not an RSS feed", e);
        }

        return result;
    }

    /** The four-digit year in an RFC 822 date such as "Tue, 03 Jun 2008 11:05:30 GMT". */
    private static String yearOf(String date)
    {
        if (date != null)
        {
            // Takes the first standalone run of four digits. In "Tue, 03 Jun 2008 11:05:30 GMT"
            // the runs "03", "11", "05" and "30" are too short, so "2008" matches. A missing
            // pubDate or no match gives null.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b(\\d{4})\\b").matcher(date);

            if (m.find())
            {
                return m.group(1);
            }
        }

        return null;
    }

    private static String nameOf(String uri)
    {
        int slash = uri.lastIndexOf('/');
        return (slash >= 0 && slash < uri.length() - 1) ? uri.substring(slash + 1) : uri;
    }
}
