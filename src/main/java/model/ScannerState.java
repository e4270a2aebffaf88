/*
 * Holds mutable shared state: a context, configuration objects, two Loggers, an error reporter,
 * connection details, status flags and a retry count. Most accessors only read or assign a field,
 * with no checks or locking, so a flag set on one thread needs outside synchronization to be
 * reliably seen on another. The executor is the exception: it is volatile and getExecutor creates
 * it on first use.
 */
package model;

import android.content.Context;

import app.logging.Logger;

import reporting.ErrorReporter;

import payment.ConfigurationMode;
import payment.IsoFormat;
import payment.PinKeyType;
import payment.ReaderHandlerType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScannerState {
    public IsoFormat settings;
    public Context context;
    public ConfigurationMode scanner;
    public String deviceName;
    public String baseUrl;
    public boolean locked;
    public boolean finished;
    public Logger secondaryDecoder;
    /**
     * Volatile so that a pool created by getExecutor on one thread is seen fully built by other
     * threads without taking the lock.
     */
    public volatile ExecutorService executor;
    public boolean dirty;
    public boolean verbose;
    public boolean running;
    public boolean muted;
    public String path;
    public boolean connected;
    public String userAgent;
    public PinKeyType session;
    public boolean strict;
    public boolean enabled;
    public ErrorReporter reporter;
    public ReaderHandlerType[] regions;
    public boolean closed;
    public boolean paused;
    public int retryCount;
    public String token;
    public boolean debug;
    public boolean loaded;
    public Logger primaryDecoder;

    public void setRunning(boolean value) {
        running = value;
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    public void setClosed(boolean value) {
        closed = value;
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setConnected(boolean value) {
        connected = value;
    }

    public void setPrimaryDecoder(Logger value) {
        primaryDecoder = value;
    }

    /**
     * Takes a Boolean but stores a primitive, so passing null throws NullPointerException on
     * unboxing; the same holds for setLoaded and setMuted.
     */
    public void setDirty(Boolean value) {
        dirty = value;
    }

    public void setLoaded(Boolean value) {
        loaded = value;
    }

    /**
     * Unlike setDirty, null is accepted here and stored as false.
     */
    public void setFinished(Boolean value) {
        finished = value != null && value;
    }

    public void setSession(PinKeyType value) {
        session = value;
    }

    public void setSettings(IsoFormat value) {
        settings = value;
    }

    public void setSecondaryDecoder(Logger value) {
        secondaryDecoder = value;
    }

    public void setRetryCount(int value) {
        retryCount = value;
    }

    public void setRegions(ReaderHandlerType[] value) {
        regions = value;
    }

    public void setScanner(ConfigurationMode value) {
        scanner = value;
    }

    public void setBaseUrl(String value) {
        baseUrl = value;
    }

    public void setToken(String value) {
        token = value;
    }

    public void setDeviceName(String value) {
        deviceName = value;
    }

    public void setVerbose(boolean value) {
        verbose = value;
    }

    public void setMuted(Boolean value) {
        muted = value;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public Context getContext() {
        return context;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getPath() {
        return path;
    }

    /** Lazily creates a cached thread pool on first use. */
    public ExecutorService getExecutor() {
        // The first check skips the lock once the pool exists, so later calls cost only a volatile
        // read.
        if (executor == null) {
            synchronized (this){
                // Checked again inside the lock because another thread may have created the pool
                // while this one waited; without it two pools could be made and one lost.
                if (executor == null) {
                    // A cached pool creates threads as tasks arrive and reuses idle ones, so its
                    // thread count is not bounded here.
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        return executor;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConnected() {
        return connected;
    }

    public Logger getPrimaryDecoder() {
        return primaryDecoder;
    }

    /**
     * Boxes the primitive, so the result is never null.
     */
    public Boolean getLoaded() {
        return loaded;
    }

    public PinKeyType getSession() {
        return session;
    }

    public IsoFormat getSettings() {
        return settings;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public ReaderHandlerType[] getRegions() {
        return regions;
    }

    public ConfigurationMode getScanner() {
        return scanner;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isStrict() {
        return strict;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setContext(Context value) {
        context = value;
    }

    public void setReporter(ErrorReporter value) {
        reporter = value;
    }

    public void setUserAgent(String value) {
        userAgent = value;
    }

    public void setStrict(boolean value) {
        strict = value;
    }

    public void setPath(String value) {
        path = value;
    }

    /**
     * Assigns without locking; setting null makes the next getExecutor create a new pool, and a
     * replaced pool is not shut down here.
     */
    public void setExecutor(ExecutorService value) {
        executor = value;
    }

    public void setDebug(boolean value) {
        debug = value;
    }
}
