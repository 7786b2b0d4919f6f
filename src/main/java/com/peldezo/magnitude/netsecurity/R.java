package com.peldezo.magnitude.netsecurity;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int mag_network_security_config = 2131820546;
    }
}
