package com.cylafen.transit;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with org.apache.http taken from httpclient 4.5.14 on the class path, not from the
 * stale pieces that android-all holds, and the service stand-in run outside the sandbox, on real time.
 */
public class TransitTestRunner extends RobolectricTestRunner {
    public TransitTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("transit.standin.")
                .build();
    }
}
