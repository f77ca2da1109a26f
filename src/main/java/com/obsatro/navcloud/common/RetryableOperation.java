package com.obsatro.navcloud.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Helper class that attempts to run a specified block of code a number of times.
 * The code block will be re-attempted when an exception is thrown.
 * Allows the use of an exponential backoff interval.
 */
public class RetryableOperation<T> {
    /**
     * Used only after withExponentialBackoff, which overwrites it; without backoff, retries run
     * with no delay.
     */
    private int backoffInterval = 500; //500ms
    private boolean exponentialBackoff;
    private Callable<T> callable;
    private Runnable runnable;

    /**
     * Creates a retryable operation method that takes a callable as input
     *
     * @param callable Callable. Not null
     * @return RetryableOperation instance
     */
    public static <T> RetryableOperation<T> create(Callable<T> callable) {
        return new RetryableOperation<T>().withCallable(callable);
    }

    /**
     * Creates a retryable operation method that takes a runnable as input
     *
     * @param runnable Runnable. Not null
     * @return RetryableOperation instance
     */
    public static RetryableOperation<?> create(Runnable runnable) {
        return new RetryableOperation<Object>().withRunnable(runnable);
    }

    /**
     * Try to run the code block a number of times. Specified exceptions will be caught when the operation should be re-tried.
     * If the number of retries reaches the maximum without success, an exception will be rethrown
     *
     * @param numberOfRetries The number of retries
     * @param retryFor        The exceptions to catch for retry
     * @return T result
     * @throws Exception the exception thrown by the operation
     */
    public T retry(int numberOfRetries, Class<? extends Exception>... retryFor) throws Exception {
        T result = null;

        if (callable == null && runnable == null) {
            throw new IllegalStateException("Either runnable or callable must be set");
        }

        Set<Class<? extends Exception>> retryForSet = new HashSet<Class<? extends Exception>>();
        retryForSet.addAll(Arrays.asList(retryFor));

        // numberOfRetries counts all attempts, including the first; zero or less runs nothing and
        // returns null.
        for (int i = 0; i < numberOfRetries; i++) {
            try {
                if (exponentialBackoff && i > 0) {
                    // The delay before attempt i is backoffInterval * floor((2^i - 1) / 2); with
                    // 500 ms this gives 0, 500, 1500 ms for i = 1, 2, 3, so the second attempt is
                    // never delayed.
                    int sleepTime = backoffInterval * (int) ((Math.pow(2.0d, i) - 1) / 2);
                    // An InterruptedException from the sleep is caught below like an operation
                    // failure and follows the same retry rules.
                    Thread.sleep(sleepTime);
                }
                // If both were set, the callable would win; each create method sets only one of
                // them.
                if (callable != null) {
                    result = callable.call();
                    break;
                }
                if (runnable != null) {
                    runnable.run();
                    break;
                }
            } catch (Exception e) {
                // An empty retryFor retries every exception; otherwise a non-matching exception is
                // thrown at once, without further attempts.
                if (!retryForSet.isEmpty() && !isRetryable(retryForSet, e)) {
                    throw e;
                }
                // The last attempt rethrows the original exception unchanged.
                if (i == (numberOfRetries - 1)) {
                    // This is the last chance
                    throw e;
                }
                // Consume the exception and retry (no need to log it here)
            }
        }
        return result;
    }

    private static boolean isRetryable(Set<Class<? extends Exception>> retryForSet, Exception e) {
        for (Class<? extends Exception> retryClass : retryForSet) {
            // isInstance also matches subclasses of the listed exception types.
            if (retryClass.isInstance(e)) {
                return true;
            }
        }
        return false;
    }

    private RetryableOperation<T> withCallable(Callable<T> callable) {
        this.callable = callable;
        return this;
    }

    private RetryableOperation<T> withRunnable(Runnable runnable) {
        this.runnable = runnable;
        return this;
    }

    /**
     * Use an exponential backoff interval for re-trying the operation
     *
     * @param backoffInterval The backoff interval in milliseconds
     * @return RetryableOperation instance
     */
    public RetryableOperation<T> withExponentialBackoff(int backoffInterval) {
        // The interval is the base unit of the formula in retry, not the first delay.
        exponentialBackoff = true;
        this.backoffInterval = backoffInterval;
        return this;
    }
}
