package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor = 2130968816;
        public static final int cardCornerRadius = 2130968817;
        public static final int cardElevation = 2130968818;
        public static final int cardMaxElevation = 2130968820;
        public static final int cardPreventCornerOverlap = 2130968821;
        public static final int cardUseCompatPadding = 2130968822;
        public static final int cardViewStyle = 2130968823;
        public static final int contentPadding = 2130969109;
        public static final int contentPaddingBottom = 2130969110;
        public static final int contentPaddingLeft = 2130969112;
        public static final int contentPaddingRight = 2130969113;
        public static final int contentPaddingTop = 2130969115;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 2131099818;
        public static final int cardview_light_background = 2131099819;
        public static final int cardview_shadow_end_color = 2131099820;
        public static final int cardview_shadow_start_color = 2131099821;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165311;
        public static final int cardview_default_elevation = 2131165312;
        public static final int cardview_default_radius = 2131165313;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2132082712;
        public static final int CardView = 2132082993;
        public static final int CardView_Dark = 2132082994;
        public static final int CardView_Light = 2132082995;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
        public static final int[] CardView = {16843071, 16843072, 2130968816, 2130968817, 2130968818, 2130968820, 2130968821, 2130968822, 2130969109, 2130969110, 2130969112, 2130969113, 2130969115};

        private styleable() {
        }
    }
}
