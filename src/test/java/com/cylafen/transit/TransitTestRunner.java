/*
 * Runs each test class in a Robolectric sandbox after setting up the JDK's TLS once. The sandbox's
 * instrumenting class loader leaves two package prefixes to the ordinary class path.
 */
package com.cylafen.transit;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with org.apache.http taken from httpclient 4.5.14 on the class path, not from the
 * stale pieces that android-all holds, and the service stand-in run outside the sandbox, on real time.
 */
public class TransitTestRunner extends RobolectricTestRunner {
    /**
     * JUnit builds one runner per test class, so the TLS setup runs once for each class and not
     * for each test.
     */
    public TransitTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // The JDK's TLS classes read their elliptic curves once; read them before Robolectric puts
        // Conscrypt first among the security providers, which can't give them.
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            // Null key managers, no trust managers and the default random source are enough,
            // because only the engine's creation is wanted.
            tls.init(null, new TrustManager[0], null);
            tls.createSSLEngine();
        } catch (GeneralSecurityException e) {
            // A failure here fails the whole class at construction instead of each test failing
            // later.
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // This starts from the parent's configuration so its rules stay in force. The trailing
        // dots make each prefix match that package and its subpackages only.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("transit.standin.")
                .build();
    }
}
