package com.sydetra.game;

/** Resource ids of the application. */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f010000;
    }

    public static final class style {
        private style() {}
        public static int GdxTheme = 0x7f020000;
    }
}
