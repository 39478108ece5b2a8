package com.apps.webreader.fanfictionnet;

import com.apps.webreader.util.NetworkUtil;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;

import site.StorySite;

/** Starts the stand-in story site on a free loopback port and points the app at it. */
public abstract class SiteTest {
    private StorySite site;

    @Before
    public void startSite() throws IOException {
        site = StorySite.start(0);
        NetworkUtil.SCHEME = "http";
        NetworkUtil.AUTHORITY = "127.0.0.1:" + site.port();
        // no pause before the first request
        NetworkUtil.lastReqTime = 0;
        // and a short one between requests, so that the many requests of a test take little time
        NetworkUtil.DELAY_DURATION = 50;
    }

    @After
    public void stopSite() {
        site.stop();
    }
}
