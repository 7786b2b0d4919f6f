package com.peldezo.magnitude.share;

public final class R { private R() {} }
