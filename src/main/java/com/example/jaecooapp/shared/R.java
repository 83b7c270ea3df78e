package com.example.jaecooapp.shared;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int automotive_app_desc = 2131755008;

        private xml() {
        }
    }
}
