package com.peldezo.magnitude.consent;

public final class R { private R() {} }
