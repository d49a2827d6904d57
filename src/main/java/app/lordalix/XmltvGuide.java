/*
 * Builds an in-memory programme guide from an XMLTV stream in one streaming pass. parse sets up a
 * SAX reader over a byte-capped stream. Handler collects channel display names, and the programmes
 * that fall in a window around the caller's time. finish sorts each channel's list and fills
 * missing end times before wrapping both maps in an Index. Index looks up a channel by id and then
 * by normalized display name. The timestamp helpers return -1 instead of throwing, so an
 * unreadable start drops a programme and an unreadable stop leaves its end open.
 */
package app.lordalix;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Bounded SAX index for an XMLTV guide. */
public final class XmltvGuide {
    /**
     * Immutable guide entry in Unix seconds; end is -1 when the stop time was missing or
     * unreadable and finish found no later start to use.
     */
    public static final class Programme {
        public final String title;
        public final String description;
        public final long start;
        public final long end;
        Programme(String title, String description, long start, long end) {
            this.title = title;
            this.description = description;
            this.start = start;
            this.end = end;
        }
    }

    public static final class Index {
        /**
         * Channel id to its programmes in start order, as left by Handler.finish; only channels
         * that kept a programme appear.
         */
        private final Map<String, List<Programme>> rows;
        /**
         * Normalized display name to every channel id that listed it; more than one id marks the
         * name as ambiguous.
         */
        private final Map<String, Set<String>> names;
        Index(Map<String, List<Programme>> rows, Map<String, Set<String>> names) {
            this.rows = rows;
            this.names = names;
        }

        /**
         * Returns the stored list itself, not a copy. A known id wins. Otherwise primary and then
         * fallback are tried as names, and a name counts only when it maps to exactly one channel,
         * so a shared name falls through to the next.
         */
        public List<Programme> programmes(String channelId, String primary, String fallback) {
            if (channelId != null && !channelId.isEmpty() && rows.containsKey(channelId)) {
                return rows.get(channelId);
            }
            for (String name : new String[]{primary, fallback}) {
                Set<String> matches = names.get(normalize(name));
                if (matches != null && matches.size() == 1) {
                    return rows.getOrDefault(matches.iterator().next(), Collections.emptyList());
                }
            }
            return Collections.emptyList();
        }

        /**
         * Counts only channels that kept at least one programme, not every channel element seen.
         */
        public int channelCount() {
            return rows.size();
        }
    }

    /**
     * Makes names comparable: NFKC folds compatibility forms, whitespace is trimmed and collapsed,
     * and case is lowered in the root locale, so "News  One" and "news one" share a key.
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
                .trim()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Converts an XMLTV timestamp such as {@code 20260504093000 +0300} to Unix
     * seconds, or -1 if it cannot be read. Timestamps without an offset are
     * taken as UTC.
     */
    public static long timestamp(String value) {
        if (value == null) return -1;
        // A blank value splits to one empty part, which fails the pattern below; parts after the
        // second are ignored.
        String[] part = value.trim().split("\\s+");
        String clock = part[0];
        // Accepts 8, 10, 12 or 14 digits, so a bare date means midnight and missing minutes or
        // seconds count as zero.
        if (!clock.matches("\\d{8}(?:\\d{2}){0,3}")) return -1;
        try {
            int y = Integer.parseInt(clock.substring(0, 4)),
                mo = Integer.parseInt(clock.substring(4, 6)),
                d = Integer.parseInt(clock.substring(6, 8)),
                h = clock.length() >= 10 ? Integer.parseInt(clock.substring(8, 10)) : 0,
                mi = clock.length() >= 12 ? Integer.parseInt(clock.substring(10, 12)) : 0,
                s = clock.length() >= 14 ? Integer.parseInt(clock.substring(12, 14)) : 0;
            // A missing offset is read as UTC, and the few named zones are mapped to numeric
            // offsets.
            String offset = part.length > 1 ? part[1] : "+0000";
            if (offset.equals("UTC") || offset.equals("GMT") || offset.equals("Z")) offset = "+0000";
            else if (offset.equals("BST")) offset = "+0100";
            return epochSecond(y, mo, d, h, mi, s, offsetSeconds(offset));
        } catch (RuntimeException ignored) {
            // Out-of-range dates and bad offsets throw IllegalArgumentException in the helpers and
            // end up as -1 here.
            return -1;
        }
    }

    /** Converts a Gregorian date and time at the given UTC offset to Unix seconds. */
    static long epochSecond(int y, int mo, int d, int h, int mi, int s, int offset) {
        // A leap second of 60 is refused along with other out-of-range fields.
        if (mo < 1 || mo > 12 || h < 0 || h > 23 || mi < 0 || mi > 59 || s < 0 || s > 59)
            throw new IllegalArgumentException("Invalid time");
        // February has 29 days in Gregorian leap years: divisible by 4 but not 100, or by 400.
        int[] days = {31, ((y % 4 == 0 && y % 100 != 0) || y % 400 == 0) ? 29 : 28, 31, 30,
                31, 30, 31, 31, 30, 31, 30, 31};
        if (d < 1 || d > days[mo - 1]) throw new IllegalArgumentException("Invalid date");
        // Counting starts from March, so January and February belong to the previous year and the
        // leap day comes last. Trace 1970-01-01: year 1969, era 4, year0 369, doy 306, doe 135080,
        // and 4 * 146097 + 135080 - 719468 gives day 0.
        long year = y - (mo <= 2 ? 1 : 0);
        // floorDiv keeps the era right when year is -1, which happens for January or February of
        // year 0.
        long era = Math.floorDiv(year, 400L);
        long year0 = year - era * 400L;
        // Month index 0 is March; (153 * m + 2) / 5 gives the days before that month in the
        // March-based year.
        long doy = (153L * (mo + (mo > 2 ? -3 : 9)) + 2L) / 5L + d - 1L;
        long doe = year0 * 365L + year0 / 4L - year0 / 100L + doy;
        long days1970 = era * 146097L + doe - 719468L;
        // Subtracting the offset turns local clock time into UTC: 09:30 at +0300 becomes 06:30
        // UTC.
        return days1970 * 86400L + h * 3600L + mi * 60L + s - offset;
    }

    /** Accepts {@code +10}, {@code +1000}, {@code +10:00}, and seconds up to ±18:00. */
    static int offsetSeconds(String value) {
        if (value.equals("Z")) return 0;
        char sign = value.length() > 0 ? value.charAt(0) : '?';
        if (sign != '+' && sign != '-') throw new IllegalArgumentException("Invalid offset");
        int len = value.length(), h, m = 0, sec = 0;
        // Length selects the layout: "+5" and "+05" are hours only, "+0530" gives 19800, "+05:30"
        // the same with a colon, and the 7- and 9-character forms add seconds.
        if (len == 2) h = digits(value, 1, 2);
        else if (len == 3) h = digits(value, 1, 3);
        else if (len == 5) { h = digits(value, 1, 3); m = digits(value, 3, 5); }
        else if (len == 6 && value.charAt(3) == ':') { h = digits(value, 1, 3); m = digits(value, 4, 6); }
        else if (len == 7) { h = digits(value, 1, 3); m = digits(value, 3, 5); sec = digits(value, 5, 7); }
        else if (len == 9 && value.charAt(3) == ':' && value.charAt(6) == ':') {
            h = digits(value, 1, 3); m = digits(value, 4, 6); sec = digits(value, 7, 9);
        } else throw new IllegalArgumentException("Invalid offset");
        // Caps the size at 18 hours, so "+1800" passes and "+1801" fails.
        if (h > 18 || m > 59 || sec > 59 || (h == 18 && (m > 0 || sec > 0)))
            throw new IllegalArgumentException("Invalid offset");
        int total = h * 3600 + m * 60 + sec;
        return sign == '-' ? -total : total;
    }

    /**
     * Reads a fixed slice as unsigned decimal; a sign or letter anywhere in it rejects the whole
     * offset.
     */
    private static int digits(String value, int start, int end) {
        int out = 0;
        for (int i = start; i < end; i++) {
            char c = value.charAt(i);
            if (c < '0' || c > '9') throw new IllegalArgumentException("Invalid offset");
            out = out * 10 + c - '0';
        }
        return out;
    }

    /**
     * Runs the whole parse on the calling thread. nowSeconds fixes the kept window, and
     * interrupting the thread cancels the parse at the next element. A limit breach, malformed XML
     * or a root other than tv throws instead of returning a partial index.
     */
    public static Index parse(InputStream stream, long nowSeconds) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        for (String feature : new String[]{
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"}) {
            // Features a parser does not recognize throw, and are skipped so parsing can still go
            // ahead.
            try { factory.setFeature(feature, false); } catch (Exception ignored) {}
        }
        try { factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); }
        catch (Exception ignored) {}
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        Handler handler = new Handler(nowSeconds);
        reader.setContentHandler(handler);
        // Any external entity or DTD still requested resolves to empty input, so nothing beyond
        // the given stream is read.
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        reader.setErrorHandler(handler);
        // Bound the number of bytes read from the stream.
        reader.parse(new InputSource(new BoundedInput(stream, 128L * 1024 * 1024)));
        if (!handler.tvRoot) throw new IOException("This is not an XMLTV guide");
        return handler.finish();
    }

    /**
     * Counts bytes as they arrive and throws once more than the limit has been delivered, so an
     * oversized stream fails mid-parse.
     */
    private static final class BoundedInput extends FilterInputStream {
        private long remaining;

        BoundedInput(InputStream stream, long remaining) {
            super(stream);
            this.remaining = remaining;
        }

        private void count(int count) throws IOException {
            if (count <= 0) return;
            remaining -= count;
            if (remaining < 0) throw new IOException("XMLTV is too large");
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value != -1) count(1);
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Reads through in directly; FilterInputStream's single-array read also lands here, so
            // each bulk read is counted once.
            int count = in.read(buffer, offset, length);
            count(count);
            return count;
        }
    }

    /**
     * Holds one channel or programme at a time in fields filled from SAX events in document order.
     * depth tracks nesting and must stay balanced between startElement and endElement.
     */
    private static final class Handler extends DefaultHandler {
        private final Map<String, List<Programme>> rows = new HashMap<>();
        private final Map<String, Set<String>> names = new HashMap<>();
        private final long earliest, latest;
        private String channelId, programChannel, title = "", description = "";
        private long start = -1, end = -1;
        private final StringBuilder text = new StringBuilder();
        private String field;
        private int depth = 0, programmes = 0, channels = 0, fieldDepth, retained = 0;
        private long characters = 0;
        boolean tvRoot = false;

        Handler(long now) {
            // The window runs from 86400 seconds before now to 691200 after it.
            earliest = now - 24 * 3600;
            latest = now + 8 * 24 * 3600;
        }

        @Override
        public void startElement(String namespace, String local, String name, Attributes attr)
                throws SAXException {
            if (Thread.currentThread().isInterrupted()) throw new SAXException("Guide cancelled");
            if (++depth > 32) throw new SAXException("XMLTV nesting is too deep");
            String element = local.isEmpty() ? name : local;
            // Sets tvRoot as a side effect, which parse checks after the document ends.
            if (depth == 1 && !(tvRoot = element.equals("tv"))) {
                throw new SAXException("This is not an XMLTV guide");
            }
            if (depth == 2 && element.equals("channel")) {
                if (++channels > 50_000) throw new SAXException("Too many guide channels");
                // A channel without an id leaves channelId null, so its display names are not
                // captured.
                channelId = attr.getValue("id");
            } else if (depth == 2 && element.equals("programme")) {
                if (++programmes > 1_000_000) throw new SAXException("Too many guide programmes");
                programChannel = attr.getValue("channel");
                start = timestamp(attr.getValue("start"));
                end = timestamp(attr.getValue("stop"));
                title = "";
                description = "";
            } else if (depth == 3 && ((channelId != null && element.equals("display-name"))
                    || (programChannel != null && (element.equals("title") || element.equals("desc"))))) {
                // Starts capturing this child's text; nested markup inside it feeds the same
                // buffer until the end tag at fieldDepth.
                field = element;
                fieldDepth = depth;
                text.setLength(0);
            }
        }

        @Override
        public void characters(char[] value, int start, int length) throws SAXException {
            // The budget covers all character data, including whitespace between elements, not
            // only captured fields.
            characters += length;
            if (characters > 128L * 1024 * 1024)
                throw new SAXException("XMLTV text is too large");
            // Each captured field keeps at most 4096 characters; the rest is dropped.
            if (field != null && text.length() < 4096)
                text.append(value, start, Math.min(length, 4096 - text.length()));
        }

        @Override
        public void endElement(String namespace, String local, String name) throws SAXException {
            String element = local.isEmpty() ? name : local;
            // Only the end tag at the depth where capture began closes the field, so a nested
            // element of the same name does not.
            if (field != null && depth == fieldDepth && element.equals(field)) {
                String value = text.toString().trim();
                if (field.equals("display-name") && !value.isEmpty()) {
                    // Every display name of a channel is stored, and the same name from another
                    // channel joins that set.
                    Set<String> set = names.get(normalize(value));
                    if (set == null) {
                        set = new HashSet<>();
                        names.put(normalize(value), set);
                    }
                    set.add(channelId);
                } else if (field.equals("title") && title.isEmpty()) {
                    title = value.length() > 512 ? value.substring(0, 512) : value;
                } else if (field.equals("desc") && description.isEmpty()) {
                    description = value;
                }
                field = null;
            }
            if (depth == 2 && element.equals("channel")) channelId = null;
            else if (depth == 2 && element.equals("programme")) {
                // Kept with a channel, a readable start no later than the window's end, and an end
                // that is unknown or after both the window's start and the programme's start.
                if (programChannel != null && !programChannel.isEmpty() && start >= 0
                        && start <= latest && (end < 0 || end > earliest)
                        && (end < 0 || end > start)) {
                    // retained counts kept programmes across all channels; each channel holds at
                    // most 2000.
                    if (++retained > 150_000) throw new SAXException("Guide programme memory limit exceeded");
                    List<Programme> list = rows.get(programChannel);
                    if (list == null) rows.put(programChannel, list = new ArrayList<>());
                    if (list.size() >= 2_000 || rows.size() > 50_000) throw new SAXException("Guide channel limit exceeded");
                    list.add(new Programme(title.isEmpty() ? "Untitled programme" : title,
                            description, start, end));
                }
                programChannel = null;
            }
            // Runs for every element, including ones that closed a field, keeping depth matched
            // with startElement.
            depth--;
        }

        /**
         * Rethrows so malformed XML stops the parse instead of being reported and skipped.
         */
        @Override
        public void fatalError(SAXParseException exception) throws SAXException { throw exception; }

        /**
         * Sorts the lists in place and passes the same maps to Index, so the handler and index
         * share them.
         */
        Index finish() {
            for (List<Programme> list : rows.values()) {
                // Collections.sort is stable, so programmes with equal starts keep document order.
                Collections.sort(list, new Comparator<Programme>() {
                    @Override
                    public int compare(Programme left, Programme right) {
                        return Long.compare(left.start, right.start);
                    }
                });
                // Programmes without a stop time end where the next later
                // programme starts; entries sharing a start time keep no end.
                for (int index = 0; index + 1 < list.size(); index++) {
                    Programme row = list.get(index);
                    // Uses the next entry only: 10:00 with no stop, followed by 11:00, becomes
                    // 10:00 to 11:00.
                    if (row.end < 0 && list.get(index + 1).start > row.start) {
                        list.set(index, new Programme(row.title, row.description,
                                row.start, list.get(index + 1).start));
                    }
                }
            }
            return new Index(rows, names);
        }
    }

    /**
     * Holds only static members, so no instance is created.
     */
    private XmltvGuide() {}
}
