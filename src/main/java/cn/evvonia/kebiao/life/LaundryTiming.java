/*
 * Parses laundry timestamps from the server into epoch milliseconds and formats remaining time for
 * display. parse first tries "uuuu-MM-dd HH:mm:ss" in Asia/Shanghai, then an ISO-8601 instant. -1
 * means unknown, and remaining and duration both treat a negative value as unknown.
 */
package cn.evvonia.kebiao.life;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Locale;

final class LaundryTiming {
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    /**
     * STRICT resolving with "uuuu" rejects impossible calendar values, such as a 30th of February,
     * instead of adjusting them.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter
            .ofPattern("uuuu-MM-dd HH:mm:ss", Locale.ROOT)
            .withResolverStyle(ResolverStyle.STRICT);

    static long parse(String value) {
        // The literal text "null" is treated like an empty value.
        if (value == null || value.trim().isEmpty() || "null".equals(value)) return -1L;
        String text = value.trim();
        try {
            return LocalDateTime.parse(text, FORMAT).atZone(ZONE).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {}
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (DateTimeParseException ignored) {}
        return -1L;
    }

    /**
     * Clamps to zero once the completion time has passed; an unknown time stays -1.
     */
    static long remaining(long completeAt, long now) {
        if (completeAt < 0) return -1L;
        return Math.max(0L, completeAt - now);
    }

    static String duration(long remainingMs) {
        if (remainingMs < 0) return "待设备返回";
        // Rounds up to whole seconds, so 1,001 ms shows as 2 s. Example: 3,725,000 ms is 3,725 s
        // and gives "1:02:05", while 65,000 ms gives "01:05".
        long seconds = (remainingMs + 999L) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secondsPart = seconds % 60L;
        return hours > 0L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secondsPart)
                : String.format(Locale.ROOT, "%02d:%02d", minutes, secondsPart);
    }

    static boolean finished(String finishTime, long now) {
        long finish = parse(finishTime);
        // Requiring finish > 0 means an unparsable time (-1) never counts as finished.
        return finish > 0L && finish <= now;
    }
}
