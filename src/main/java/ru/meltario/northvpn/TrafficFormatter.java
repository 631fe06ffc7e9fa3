/*
 * Formats byte counts and rates as Russian-locale text with decimal, 1000-based units.
 */
package ru.meltario.northvpn;

import java.util.Locale;

final class TrafficFormatter {
    private static final Locale RU = new Locale("ru", "RU");
    private static final String[] UNITS = {"Б", "КБ", "МБ", "ГБ", "ТБ"};

    /**
     * Divides by 1000 until below 1000 or at the last unit, e.g. 1536000 gives "1,5 МБ". Values
     * below 1000 bytes print no decimals, and negatives count as 0.
     */
    static String bytes(double value) {
        int unit = 0; value = Math.max(0, value);
        while (value >= 1000 && unit < UNITS.length - 1) { value /= 1000; unit++; }
        return String.format(RU, unit == 0 ? "%.0f %s" : "%.1f %s", value, UNITS[unit]);
    }

    static String speed(long current, long previous, long elapsedMillis) {
        // Prints a dash when there is no previous sample, the counter went backwards, or no time
        // passed. For example, 5000 bytes over 2000 ms gives "2,5 КБ/с".
        if (previous < 0 || current < previous || elapsedMillis <= 0) return "—";
        return bytes((current - previous) * 1000.0 / elapsedMillis) + "/с";
    }

    private TrafficFormatter() {}
}
