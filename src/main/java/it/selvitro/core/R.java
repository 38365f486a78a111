package it.selvitro.core;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int coastline_art = 2130968577;
        public static int plane_marker = 2130968622;
        public static int train_marker = 2130968623;
    }
}
