/*
 * Turns keymatch CSV rows into case-insensitive regexes grouped by frontend name, and returns the
 * entries whose regex matches a search query. Rows come either from a directory of per-frontend
 * CSV files or from a single CSV URL that can be reloaded on a timer. Each row's pattern has its
 * whitespace collapsed and regex characters escaped, and then its match type wraps it into a full
 * regex. Queries get the same whitespace collapsing, and the regexes are tested in stored order.
 */
package com.calrobex.gcs.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * Keymatcher class used to retrieve keymatches (wrapping regex as appropriate)
 * from csv files
 * First column of csv = query to be matched
 * Second column of csv = keymatch type (e.g. KeywordMatch)
 * Third column of csv = URL to display
 * Fourth column of csv = Title to display
 *
 */

public class Keymatcher {

    private static final Logger logger = Logger.getLogger(Keymatcher.class.getName());

    /**
     * Every regex metacharacter in a CSV pattern is escaped with a backslash, so "c++" is matched
     * literally.
     */
    private static final Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");
    /**
     * Finds runs of word characters; KeywordMatch uses it to split a pattern into words.
     */
    private static final Pattern WORD_REGEX = Pattern.compile("\\b\\w+\\b");

    /**
     * A reload swaps in a whole new map rather than editing this one, and volatile makes the swap
     * visible to threads calling findKeymatches.
     */
    private volatile Map<String, List<Keymatch>> keymatches = new HashMap<>();

    /**
     * Runs as a daemon thread, so it does not keep the JVM alive; it is created even when no
     * refresh is scheduled.
     */
    Timer timer = new Timer(true);

    /**
     * Holds one CSV row as a compiled regex plus the URL, title and optional description to
     * display.
     */
    public class Keymatch {
        Pattern regex;
        String url;
        String title;
        String description;
        Keymatch(Pattern regex, String url, String title) {
            this(regex, url, title, null);
        }
        Keymatch(Pattern regex, String url, String title, String description) {
            this.regex = regex;
            this.url = url;
            this.title = title;
            this.description = description;
        }
        Pattern getRegex() {
            return regex;
        }
        public String getUrl() {
            return url;
        }
        public String getTitle() {
            return title;
        }
        public String getDescription() {
            return description;
        }
        @Override
        public String toString() {
            return "Keymatch { regex=" + this.regex + ", url=" + this.url + ", title=" + this.title + ", description=" + this.description + " }";
        }
    }

    public Keymatcher(Path keymatchFilesPath) throws IOException {
        // Only takes ".csv" files directly in the directory (false means subfolders are not
        // searched).
        Collection<File> keymatchFiles = FileUtils.listFiles(keymatchFilesPath.toFile(), new String[]{"csv"}, false);
            for (File keymatchFile : keymatchFiles) {
                // The file name becomes the frontend key, e.g. "default.csv" gives "default".
                String frontend = StringUtils.substringBefore(keymatchFile.getName(), ".csv");
                List<Keymatch> keymatches = new ArrayList<>();
                // There is no header row, so every row, including the first, is read as a keymatch
                // and needs at least four columns.
                try (CSVParser parser = CSVParser.parse(keymatchFile, Charset.forName("UTF-8"), CSVFormat.RFC4180)) {
                    for(CSVRecord csvRecord : parser) {
                        Keymatch keymatch = parseKeymatch(csvRecord.get(0), csvRecord.get(1), csvRecord.get(2), csvRecord.get(3));
                        keymatches.add(keymatch);
                    }
                }
                this.keymatches.put(frontend, keymatches);
            }
    }

    public Keymatcher(final URL keymatchesUrl) throws IOException {
        this(keymatchesUrl, 0);
    }

    public Keymatcher(final URL keymatchesUrl, final int refreshIntervalHours) throws IOException {
        // A failed first load is thrown from the constructor; only later reloads are caught and
        // logged.
        keymatches = loadKeymatches(keymatchesUrl);
        if(refreshIntervalHours > 0) {
            // The first reload happens one interval after construction and then repeats every
            // interval; a failed reload keeps the previous map.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        keymatches = loadKeymatches(keymatchesUrl);
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "Error reloading Keymatcher from url: " + keymatchesUrl, e);
                    }
                }
            }, TimeUnit.HOURS.toMillis(refreshIntervalHours), TimeUnit.HOURS.toMillis(refreshIntervalHours));

        }
    }

    private Map<String, List<Keymatch>> loadKeymatches(final URL keymatchesUrl) throws IOException {
        logger.log(Level.INFO, "Loading Keymatches from url: " + keymatchesUrl);
        Map<String, List<Keymatch>> keymatches = new HashMap<>();
        try (CSVParser parser = new CSVParser(new InputStreamReader(keymatchesUrl.openStream(), Charset.forName("UTF-8")),
                CSVFormat.RFC4180.withFirstRecordAsHeader())) {
            for(CSVRecord csvRecord : parser) {
                String frontend = csvRecord.get(0);
                // Rows for the same frontend are appended in file order, and that order decides
                // which matches findKeymatches returns first.
                List<Keymatch> keymatchList = keymatches.computeIfAbsent(frontend, s -> new ArrayList<>());
                Keymatch keymatch = parseKeymatch(csvRecord.get(1), csvRecord.get(2), csvRecord.get(3), csvRecord.get(4), csvRecord.get(5));
                keymatchList.add(keymatch);
            }
        }
        return keymatches;
    }

    private Keymatch parseKeymatch(String gsaPattern, String matchType, String url, String title) {
        return parseKeymatch(gsaPattern, matchType, url, title, null);
    }

    private Keymatch parseKeymatch(String gsaPattern, String matchType, String url, String title, String description) {
        // Whitespace is collapsed and trimmed as in the query, so the spacing of the pattern matches.
        gsaPattern = escapeSpecialRegexChars(collapseWhitespace(gsaPattern));
        StringBuilder pattern = new StringBuilder();
        // Each word becomes a lookahead, so every word must appear as a whole word, in any order;
        // "tuition fees" gives "^(?=.*\btuition\b)(?=.*\bfees\b).*$", which matches "fees for
        // tuition".
        if(StringUtils.equals(matchType, "KeywordMatch")) {
            pattern.append("^");
            // Words are taken from the escaped pattern, where backslashes and punctuation are not
            // word characters, so "c++" yields only the word "c".
            Matcher words = WORD_REGEX.matcher(gsaPattern);
            while (words.find()) {
                String word = words.group();
                pattern.append("(?=.*\\b").append(word).append("\\b)");
            }
            pattern.append(".*$");
        } else if(StringUtils.equals(matchType, "PhraseMatch")) {
            // PhraseMatch needs the words in sequence anywhere in the query, with no word character
            // right before or after them, so a pattern may also start or end with "+" or ".".
            pattern.append("^.*(?<!\\w)").append(gsaPattern).append("(?!\\w).*$");
        } else if(StringUtils.equals(matchType, "ExactMatch")) {
            // The whole collapsed query must equal the pattern, ignoring case; "Tuition   Fees"
            // matches "tuition fees".
            pattern.append("^").append(gsaPattern).append("$");
        }
        // An unknown match type leaves the builder empty, so null is returned and stored in the
        // list.
        if(pattern.length() > 0) {
            logger.log(Level.INFO, "pattern = " + pattern);
            return new Keymatch(Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE), url, title, description);
        } else {
            return null;
        }
    }

    public List<Keymatch> findKeymatches(String frontend, String query) {
        return findKeymatches(frontend, query, 3);
    }

    public List<Keymatch> findKeymatches(String frontend, String query, int maxMatches) {
        // Reads the volatile map once, so a reload during this loop does not affect it; an unknown
        // frontend yields an empty result.
        List<Keymatch> keymatches = this.keymatches.getOrDefault(frontend, new ArrayList<>());
        // Collapsed the same way as patterns, so "a  b" can match a pattern written "a b".
        query = collapseWhitespace(query);
        List<Keymatch> results = new ArrayList<>();
        for(Keymatch keymatch : keymatches) {
            // rows with an unknown match type are stored as null
            if(keymatch == null || !keymatch.getRegex().matcher(query).matches()) {
                continue;
            }
            results.add(keymatch);
            // The check runs only after an add, so a maxMatches of zero or less never stops the
            // loop and every match is returned.
            if(results.size() == maxMatches) {
                break;
            }
        }
        return results;
    }

    /** Patterns and queries go through this one rule, so their spacing always agrees. */
    private String collapseWhitespace(String str) {
        // Turns each run of whitespace into one space and then trims, e.g. "  a \t b " becomes "a
        // b".
        return str.replaceAll("\\s+", " ").trim();
    }

    private String escapeSpecialRegexChars(String str) {
        // "$0" is the whole matched character, and the replacement puts a backslash before it,
        // e.g. "a.b" becomes "a\.b".
        return SPECIAL_REGEX_CHARS.matcher(str).replaceAll("\\\\$0");
    }

}
