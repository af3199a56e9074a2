package app.util;

import com.parse.ParseObject;

import java.util.Date;

/**
 * Labels a store row can carry.
 */
public class SkuUtils {
    private static final long NEW_PERIOD = 30L * 24 * 60 * 60 * 1000;

    public static boolean isFeatured(ParseObject pack) {
        return pack.getBoolean("featured");
    }

    /**
     * Packs added to the store in the last 30 days.
     */
    public static boolean isNew(ParseObject pack) {
        Date createdAt = pack.getCreatedAt();
        return createdAt != null && System.currentTimeMillis() - createdAt.getTime() < NEW_PERIOD;
    }
}
