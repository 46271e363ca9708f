// Stand-in for the shz library's TimeHelp, which no registry serves: formats in the system zone.
package shz;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class TimeHelp {
    private TimeHelp() {
    }

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String format(Date date) {
        return format(date.toInstant());
    }

    public static String format(Instant instant) {
        return format(instant, PATTERN);
    }

    public static String format(LocalDateTime time) {
        return DateTimeFormatter.ofPattern(PATTERN).format(time);
    }

    public static String format(Instant instant, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(instant);
    }
}
