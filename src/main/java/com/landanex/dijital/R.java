package com.landanex.dijital;

public final class R {
    private R() {}

    /**
     * Style related resources.
     */
    public static final class style {
        private style() {}

        public static int AppTheme = 2131296256;
    }
}
