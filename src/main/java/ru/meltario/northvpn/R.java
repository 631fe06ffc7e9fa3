package ru.meltario.northvpn;

public final class R {
    public static final class drawable { public static final int ic_vpn = 0x7f010000; }
}
