package com.dravonex.androidutils;

public final class R {

    public static final class drawable {
        public static final int drop_down_list_arrow=0x7f02000a;
    }
}
