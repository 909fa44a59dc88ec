/*
 * Names the ad and promotion formats as shared string constants. The values are compared against
 * format names received from the server. Several values appear in both groups, such as
 * "games_list", "cover_flow" and "slot_machine".
 */
package com.hf.appliftsdk.android.backend.model.promotions.formats;

public final class Formats {

    public static final String AD_FORMAT = "ad_format";
    public static final String PROMOTION_FORMAT = "promotion_format";

    public interface PromotionFormats {
        public static final String COVER_FLOW = "cover_flow";
        public static final String SLOT_MACHINE = "slot_machine";
        public static final String GAMES_LIST = "games_list";
        public static final String SCRATCH = "scratch";
    }

    public interface ADFormats {
        /**
         * The value is the singular "gift_screen". AppearanceSettings matches incoming names
         * against these constants exactly.
         */
        public static final String GIFTS_SCREEN = "gift_screen";
        public static final String GAMES_LIST = "games_list";
        public static final String COVER_FLOW = "cover_flow";
        public static final String DIRECT_SCRATCH = "direct_scratch";
        public static final String MEMORY = "memory";
        public static final String SLOT_MACHINE = "slot_machine";
        public static final String LIGHT_WEIGHT = "lightweight";
    }

}
