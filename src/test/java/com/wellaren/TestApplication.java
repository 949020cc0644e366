/*
 * Runs the app's normal startup in tests with one step first; swapped, the startup would reach
 * SoLoader before its test mode is set.
 */
package com.wellaren;

import com.facebook.soloader.SoLoader;
import com.wellaren.context.ApplicationContext;

/**
 * The host's part under Robolectric: the app has no native library folder there, so SoLoader is
 * put in test mode before the app starts Fresco.
 */
public class TestApplication extends ApplicationContext {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
