/*
 * Turns a free-text recall query into search keywords plus an optional time window in epoch
 * seconds. parse lowercases the text and tries rules in a fixed order: named relative phrases
 * first, then "last <weekday>", then "<month> <year>", then a bare year. The first rule that
 * matches sets the window and cuts its words out of the text. The leftover text is collapsed and
 * passed through RecallQueryExpander.expand. Each calendar helper clones its input, so the shared
 * now calendar is never changed. When no rule matches, both bounds are 0.
 */
package com.dalrevex.echo.search;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RecallSearchRequest {
    /**
     * Order matches Calendar.DAY_OF_WEEK, which starts at SUNDAY, so index i maps to i +
     * Calendar.SUNDAY.
     */
    private static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
    /**
     * Index equals the Calendar.MONTH constant, since JANUARY is 0.
     */
    private static final String[] MONTHS = {"january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december"};

    public final String keywords;
    /**
     * Holds the same expanded string as keywords.
     */
    public final String expandedQuery;
    /**
     * 0 here and in toEpochSeconds means no window was found; parse sets both bounds together.
     */
    public final long fromEpochSeconds;
    public final long toEpochSeconds;

    private RecallSearchRequest(String keywords, long fromSeconds, long toSeconds) {
        this.keywords = keywords;
        this.expandedQuery = keywords;
        this.fromEpochSeconds = fromSeconds;
        this.toEpochSeconds = toSeconds;
    }

    /**
     * Reads the live clock and default zone; parse takes both as arguments so a fixed instant can
     * be supplied.
     */
    public static RecallSearchRequest from(String raw) {
        return parse(raw, System.currentTimeMillis(), TimeZone.getDefault());
    }

    public static RecallSearchRequest parse(String raw, long nowMillis, TimeZone zone) {
        // Null becomes empty. Lowercasing with Locale.US keeps phrase matching the same under
        // every default locale.
        String text = raw == null ? "" : raw.toLowerCase(Locale.US).trim();
        Calendar now = Calendar.getInstance(zone == null ? TimeZone.getDefault() : zone);
        now.setTimeInMillis(nowMillis);

        Calendar from = null;
        Calendar to = null;

        // Only the first phrase found in this chain sets the window; any other phrase stays in the
        // keywords. For example, "today last month" gets today's window and keeps "last month" as
        // text.
        if (containsPhrase(text, "today")) {
            from = startOfDay(now);
            to = addDays(from, 1);
            text = removePhrase(text, "today");
        } else if (containsPhrase(text, "yesterday")) {
            to = startOfDay(now);
            from = addDays(to, -1);
            text = removePhrase(text, "yesterday");
        } else if (containsPhrase(text, "last 7 days") || containsPhrase(text, "past week")) {
            to = (Calendar) now.clone();
            from = addDays(to, -7);
            // Both phrases are removed because either one may have triggered this branch.
            text = removePhrase(text, "last 7 days");
            text = removePhrase(text, "past week");
        } else if (containsPhrase(text, "last week")) {
            // Covers the previous Monday-to-Monday span; its end is this week's Monday at
            // midnight.
            Calendar start = startOfWeek(now);
            from = addDays(start, -7);
            to = start;
            text = removePhrase(text, "last week");
        } else if (containsPhrase(text, "this week")) {
            from = startOfWeek(now);
            to = addDays(from, 7);
            text = removePhrase(text, "this week");
        } else if (containsPhrase(text, "last month")) {
            // With now on March 15, the window runs from February 1 00:00 to March 1 00:00.
            to = startOfMonth(now);
            from = (Calendar) to.clone();
            from.add(Calendar.MONTH, -1);
            text = removePhrase(text, "last month");
        } else if (containsPhrase(text, "this month")) {
            from = startOfMonth(now);
            to = (Calendar) from.clone();
            to.add(Calendar.MONTH, 1);
            text = removePhrase(text, "this month");
        }

        // This rule and the month-year and year rules below run only when no earlier rule set a
        // window.
        if (from == null) {
            Matcher lastDay = Pattern.compile("\\blast\\s+(sunday|monday|tuesday|wednesday|thursday|friday|saturday)\\b").matcher(text);
            if (lastDay.find()) {
                int targetDay = dayIndex(lastDay.group(1));
                Calendar start = startOfDay(now);
                // Counts days back to the most recent matching weekday before today. On a
                // Wednesday (4), "last monday" (2) gives (4-2+7)%7 = 2. Asking for today's own
                // weekday gives 0, which becomes 7, one week back.
                int delta = (start.get(Calendar.DAY_OF_WEEK) - targetDay + 7) % 7;
                if (delta == 0) delta = 7;
                from = addDays(start, -delta);
                to = addDays(from, 1);
                // Only the first "last <weekday>" match is removed.
                text = lastDay.replaceFirst(" ");
            }
        }

        if (from == null) {
            // Accepts years from 1900 to 2199 only.
            Matcher monthYear = Pattern.compile("\\b(" + String.join("|", MONTHS) + ")\\s+(19\\d{2}|20\\d{2}|21\\d{2})\\b").matcher(text);
            if (monthYear.find()) {
                // Starting from startOfMonth fixes the day at 1 before the year and month are set,
                // so a date such as the 31st cannot roll into the next month.
                from = startOfMonth(now);
                from.set(Calendar.YEAR, Integer.parseInt(monthYear.group(2)));
                from.set(Calendar.MONTH, monthIndex(monthYear.group(1)));
                to = (Calendar) from.clone();
                to.add(Calendar.MONTH, 1);
                text = monthYear.replaceFirst(" ");
            }
        }

        if (from == null) {
            // "2024" alone yields January 1 2024 up to January 1 2025.
            Matcher year = Pattern.compile("\\b(19\\d{2}|20\\d{2}|21\\d{2})\\b").matcher(text);
            if (year.find()) {
                from = startOfMonth(now);
                from.set(Calendar.YEAR, Integer.parseInt(year.group(1)));
                from.set(Calendar.MONTH, Calendar.JANUARY);
                to = (Calendar) from.clone();
                to.add(Calendar.YEAR, 1);
                text = year.replaceFirst(" ");
            }
        }

        // Collapses the spaces left where phrases were replaced.
        text = text.replaceAll("\\s+", " ").trim();
        text = RecallQueryExpander.expand(text);
        return new RecallSearchRequest(
                text,
                from == null ? 0L : from.getTimeInMillis() / 1000L,
                to == null ? 0L : to.getTimeInMillis() / 1000L
        );
    }

    private static Calendar startOfDay(Calendar source) {
        Calendar value = (Calendar) source.clone();
        value.set(Calendar.HOUR_OF_DAY, 0);
        value.set(Calendar.MINUTE, 0);
        value.set(Calendar.SECOND, 0);
        value.set(Calendar.MILLISECOND, 0);
        return value;
    }

    // Weeks start on Monday.
    private static Calendar startOfWeek(Calendar source) {
        Calendar value = startOfDay(source);
        value.setFirstDayOfWeek(Calendar.MONDAY);
        // Monday gives 0 and Saturday gives 5. Sunday (1) gives -1, which becomes 6, so Sunday
        // belongs to the week that began six days earlier.
        int delta = value.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        if (delta < 0) delta += 7;
        value.add(Calendar.DAY_OF_MONTH, -delta);
        return value;
    }

    private static Calendar startOfMonth(Calendar source) {
        Calendar value = startOfDay(source);
        // Keeps the midnight time set by startOfDay.
        value.set(Calendar.DAY_OF_MONTH, 1);
        return value;
    }

    private static Calendar addDays(Calendar source, int days) {
        Calendar value = (Calendar) source.clone();
        // Calendar.add carries across month and year boundaries.
        value.add(Calendar.DAY_OF_MONTH, days);
        return value;
    }

    private static boolean containsPhrase(String text, String phrase) {
        // Word boundaries stop partial hits, so "today" does not match inside "todays".
        // Pattern.quote makes the phrase literal.
        return Pattern.compile("\\b" + Pattern.quote(phrase) + "\\b").matcher(text).find();
    }

    private static String removePhrase(String text, String phrase) {
        // Replaces every occurrence with a space, unlike the replaceFirst calls in parse.
        return text.replaceAll("\\b" + Pattern.quote(phrase) + "\\b", " ");
    }

    private static int dayIndex(String day) {
        // parse only calls this with names captured by its weekday pattern, so the Sunday fallback
        // is not reached from there.
        for (int i = 0; i < DAYS.length; i++) if (DAYS[i].equals(day)) return i + Calendar.SUNDAY;
        return Calendar.SUNDAY;
    }

    private static int monthIndex(String month) {
        for (int i = 0; i < MONTHS.length; i++) if (MONTHS[i].equals(month)) return i;
        // Unknown names fall back to January.
        return Calendar.JANUARY;
    }
}
