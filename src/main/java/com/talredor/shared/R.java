package com.talredor.shared;

public final class R {
    private R() {}
}
