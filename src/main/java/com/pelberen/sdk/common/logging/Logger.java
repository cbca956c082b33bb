/*
 * Wraps slf4j loggers with static helpers that also copy debug, trace and error messages to
 * Firebase Crashlytics once crash reporting is enabled. A single private instance keeps the chosen
 * level and the crash-reporting flag. setLogLevel both stores the level and replaces the logcat
 * appender's filter, and isDebugEnabled reads the stored level.
 */
package com.pelberen.sdk.common.logging;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.filter.ThresholdFilter;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.slf4j.LoggerFactory;

public class Logger {
    static private final Logger instance = new Logger();

    private LogLevel level = LogLevel.INFO;
    /**
     * Stays false until enableCrashReporting finds an initialized FirebaseApp; recordCrashReport
     * checks it on every call.
     */
    private boolean crashReportingEnabled = false;

    private Logger() {
    }

    public static void logDebug(org.slf4j.Logger logger, String message) {
        recordCrashReport(message);
        logger.debug(message);
    }
    /**
     * Unlike logDebug, this one does not forward the message to Crashlytics.
     */
    public static void logDebugWithThrowable(org.slf4j.Logger logger, String message, Throwable throwable) {
        logger.debug(message, throwable);
    }
    public static void logError(org.slf4j.Logger logger, String message) {
        recordCrashReport(message);
        logger.error(message);
    }
    public static void logErrorWithThrowable(org.slf4j.Logger logger ,String message, Throwable throwable) {
        recordCrashReport(message);
        logger.error(message,throwable);
    }
    /**
     * The logcat appender on the root logger loses all its filters and gets one started threshold
     * filter, so it drops events below the logback level mapped from the given value; OFF drops
     * everything.
     */
    public static void setLogLevel(LogLevel level) {
        instance.level = level;

        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        LogcatAppender appender = (LogcatAppender) root.getAppender("logcat");
        appender.clearAllFilters();

        final ThresholdFilter levelFilter = new ThresholdFilter() {{
            setLevel(LogLevel.toLogbackLevel(level).levelStr);
            start();
        }};

        appender.addFilter(levelFilter);
    }
    public static void logInfo(org.slf4j.Logger logger, String message) {
        logger.info(message);
    }
    /**
     * Any exception from the Firebase lookup is swallowed, leaving crash reporting off; nothing
     * here turns it off once it is on.
     */
    public static void enableCrashReporting(Context context){
        try {
            if (!FirebaseApp.getApps(context).isEmpty()){
                instance.crashReportingEnabled = true;
            }
        } catch (Exception ignore) {}
    }
    /**
     * Compares enum order: VERBOSE (0) or DEBUG (1) gives true, while the default INFO (2) gives
     * false.
     */
    public static boolean isDebugEnabled() {
        return Logger.instance.level.ordinal() <= LogLevel.DEBUG.ordinal();
    }
    /**
     * Exceptions from Crashlytics are caught and ignored, so crash reporting cannot make the
     * logging call throw.
     */
    private static void recordCrashReport(String message){
        if (instance.crashReportingEnabled){
            try {
                FirebaseCrashlytics.getInstance().log(message);
            } catch (Exception ignore) {}
        }
    }
    public static void logTrace(org.slf4j.Logger logger, String message) {
        recordCrashReport(message);
        logger.trace(message);
    }
    public static void logWarn(org.slf4j.Logger logger, String message) {
        logger.warn(message);
    }
    public static void logWarnWithThrowable(org.slf4j.Logger logger ,String message, Throwable throwable) {
        logger.warn(message,throwable);
    }

    /**
     * Declaration order matters: isDebugEnabled compares ordinals, and each constant maps to the
     * logback level used by the threshold filter.
     */
    public enum LogLevel {
        VERBOSE(0, Level.TRACE),
        DEBUG(1, Level.DEBUG),
        INFO(2, Level.INFO),
        WARNING(3, Level.WARN),
        ERROR(4, Level.ERROR),
        OFF(5, Level.OFF);


        private final int value;
        private final Level logbackLevel;

        LogLevel(int value, Level logbackLevel) {
            this.value = value;
            this.logbackLevel = logbackLevel;
        }

        static Level toLogbackLevel(LogLevel level) {
            return level.logbackLevel;
        }

        @Override
        public String toString() {
            return name();
        }
    }
}
