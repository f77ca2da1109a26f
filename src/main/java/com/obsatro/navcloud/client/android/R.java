package com.obsatro.navcloud.client.android;

public final class R {
}
