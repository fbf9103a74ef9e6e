package com.syranix;

public final class R {

    public static final class drawable {
        public static int banner = 2131034113;

        private drawable() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131623936;

        private xml() {
        }
    }

    private R() {
    }
}
