package dk.evtelor.ssp.util;

import java.util.Locale;

/** Parses "<number> <unit>" time arguments such as "30 minutes" or "2 hours". */
public final class TimeArg {

    private TimeArg() {}

    /**
     * @return the duration in milliseconds, or -1 when the input is not a
     *         positive number with a known unit.
     */
    public static long parse(String amount, String unit) {
        long n;
        try {
            // Neither amount nor unit may be null, because trim() is called without a check.
            n = Long.parseLong(amount.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        if (n <= 0) {
            return -1;
        }
        // Units match case-insensitively. Locale.ROOT keeps "MIN" from lowercasing to a dotless i
        // under a Turkish locale.
        long factor = switch (unit.trim().toLowerCase(Locale.ROOT)) {
            case "m", "min", "mins", "minute", "minutes" -> 60_000L;
            case "h", "hour", "hours" -> 3_600_000L;
            case "d", "day", "days" -> 86_400_000L;
            default -> -1L;
        };
        if (factor < 0) {
            return -1;
        }
        // Guard against overflow rather than wrapping into a negative value.
        if (n > Long.MAX_VALUE / factor) {
            return -1;
        }
        return n * factor;
    }

    /** "2d 4h 13m 5s", omitting leading zero units. */
    public static String format(long millis) {
        // Zero and negative inputs both print "0s".
        if (millis <= 0) {
            return "0s";
        }
        // Any sub-second remainder is dropped. For example, 90_061_500 ms gives "1d 1h 1m 1s".
        long totalS = millis / 1000;
        long days = totalS / 86_400;
        long hours = (totalS % 86_400) / 3_600;
        long mins = (totalS % 3_600) / 60;
        long secs = totalS % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        // Once a larger unit is printed, smaller units follow even when zero, so 86_400_000 ms
        // gives "1d 0h 0m 0s".
        if (days > 0 || hours > 0) {
            sb.append(hours).append("h ");
        }
        if (days > 0 || hours > 0 || mins > 0) {
            sb.append(mins).append("m ");
        }
        sb.append(secs).append('s');
        return sb.toString();
    }
}
