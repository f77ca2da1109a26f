/*
 * Accepts a server certificate chain only when the system trust managers accept it and the
 * inherited pinning check against the given authority keys passes, remembering success per leaf
 * certificate for five minutes. create gathers the X509 trust managers from the inherited
 * getSystemTrustManagers and hands them with the pins to the base class. checkTrust runs both
 * checks inside a cache loader, so they execute only on a cache miss. getLogger routes logging
 * through this class's SLF4J logger.
 */
package com.obsatro.navcloud.client.security;

import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.obsatro.navcloud.common.security.BasePinningTrustManager;
import com.obsatro.navcloud.common.security.SubjectPublicKeyInfo;

import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An X509TrustManager that provides validation for SSL chains. This implementation makes use of
 * public key pinning to prevent attackers from spoofing.
 */
@ParametersAreNonnullByDefault
public class PinningTrustManager extends BasePinningTrustManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(PinningTrustManager.class);

    /**
     * Keys are ByteBuffers over a leaf's encoded bytes; ByteBuffer equality compares content, so
     * separately fetched copies of the same certificate hit the same entry. Entries expire five
     * minutes after being written.
     */
    private final Cache<ByteBuffer, Object> validationCache = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES).build();

    protected PinningTrustManager(final Set<SubjectPublicKeyInfo> pinnedAuthorities,
                                  final List<X509TrustManager> delegateTrustManagers) {
        super(pinnedAuthorities, delegateTrustManagers);
    }

    /**
     * Creates a new PinningTrustManager instance that validates using the specified pins.
     *
     * @param pinnedAuthorityKeySpecs The set of pinned authority keys to use.
     * @return A PinningTrustManager.
     */
    public static PinningTrustManager create(final ImmutableSet<SubjectPublicKeyInfo> pinnedAuthorityKeySpecs) {
        LOGGER.debug("PinningTrustManager creation started...");
        long start = System.currentTimeMillis();
        final TrustManager[] systemTrustManagers = getSystemTrustManagers(null);
        final Iterable<X509TrustManager> systemX509TrustManagers =
                Iterables.filter(Arrays.asList(systemTrustManagers), X509TrustManager.class);
        final PinningTrustManager pinningTrustManager =
                new PinningTrustManager(pinnedAuthorityKeySpecs, ImmutableList.copyOf(systemX509TrustManagers));
        LOGGER.debug("PinningTrustManager created. Took {} ms", System.currentTimeMillis() - start);
        return pinningTrustManager;
    }

    @Override
    protected void checkTrust(final X509Certificate[] chain, final String authType) throws Throwable {
        // The first element is taken as the server's own certificate, and it alone forms the cache
        // key.
        final X509Certificate leaf = chain[0];
        final ByteBuffer encodedLeaf = ByteBuffer.wrap(leaf.getEncoded());
        try {
            // The loader runs only when no unexpired entry exists for this leaf; if it throws,
            // nothing is cached, so a rejected chain is checked again on the next call.
            validationCache.get(encodedLeaf, new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    if (LOGGER.isDebugEnabled()) {
                        final String join = Joiner.on(" <- ").join(getChainNames(chain));
                        LOGGER.debug("Validating certificate chain: {} (auth-type={})", join, authType);
                    }

                    // System validation first
                    checkSystemTrust(chain, authType);
                    // Now verify pinning
                    checkPinning(chain);
                    // Any non-null value marks success; the chain itself serves as the cached
                    // value.
                    return chain;
                }
            });
        } catch (final ExecutionException e) {
            // Unwraps the loader's checked failure so callers see the original exception instead
            // of the cache's ExecutionException.
            throw e.getCause();
        }
    }

    @Override
    protected com.obsatro.navcloud.common.Logger getLogger() {
        // Adapter exposing the SLF4J logger through the common Logger interface this override must
        // return.
        return new com.obsatro.navcloud.common.Logger() {
            @Override
            public boolean isDebugEnabled() {
                return LOGGER.isDebugEnabled();
            }

            @Override
            public void debug(final String message) {
                LOGGER.debug(message);
            }

            @Override
            public void debug(final String msg, final Exception e) {
            }

            @Override
            public void warn(final String msg, final Exception e) {
                LOGGER.warn(msg, e);
            }

            @Override
            public void info(final String string) {
                LOGGER.info(string);
            }
        };
    }

}
