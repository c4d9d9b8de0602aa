package ru.rallerel.android;

/**
 * R is a class that contains references to all resources in the project.
 * This is a minimal R class for a basic Android app.
 */
public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f020000;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f010000;
    }
}
