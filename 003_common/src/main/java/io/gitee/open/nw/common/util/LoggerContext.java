/*
 * Builds and caches named Logback loggers that write to a file of their own and the console, apart
 * from the root logger's appenders. getLogger checks a static cache and, on a miss, builds under a
 * class-wide lock. build attaches a new rolling file appender, a new console appender and, if
 * present, the root's "error" appender. File paths, rolling patterns and encoders are taken from
 * the root's "common" and "console" appenders when they exist, so results depend on the Logback
 * configuration already loaded.
 */
package io.gitee.open.nw.common.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.spi.ScanException;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.OptionHelper;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerContext {
    /**
     * Holds one logger per name; entries are never removed.
     */
    private static final ConcurrentHashMap<String, Logger> container = new ConcurrentHashMap<>();

    public static Logger getLogger(String name) {
        Logger logger = container.get(name);
        if (logger != null) {
            return logger;
        }
        // The second lookup inside the lock stops two threads that missed at the same time from
        // both building and attaching appenders for one name.
        synchronized (LoggerContext.class) {
            logger = container.get(name);
            if (logger != null) {
                return logger;
            }
            try {
                logger = build(name);
            } catch (ScanException e) {
                // A failure to substitute variables in a path or pattern surfaces unchecked;
                // nothing is cached, so a later call tries again.
                throw new RuntimeException(e);
            }
            container.put(name, logger);

            return logger;
        }
    }

    private static Logger build(String name) throws ScanException {
        // The cast requires Logback to be the SLF4J backend.
        ch.qos.logback.classic.LoggerContext context = (ch.qos.logback.classic.LoggerContext) LoggerFactory.getILoggerFactory();

        ch.qos.logback.classic.Logger root = context.getLogger("ROOT");

        RollingFileAppender<ILoggingEvent> error = (RollingFileAppender<ILoggingEvent>) root.getAppender("error");

        RollingFileAppender<ILoggingEvent> infoAppender = createRollingFileAppender(name, Level.INFO);
        ConsoleAppender<ILoggingEvent> consoleAppender = createConsoleAppender();

        ch.qos.logback.classic.Logger logger = context.getLogger(name);
        // Turning additivity off keeps these events out of the root's appenders, so they are not
        // written twice; the root's error appender is attached directly instead.
        logger.setAdditive(false);
        logger.addAppender(infoAppender);
        logger.addAppender(consoleAppender);
        if (error != null) {
            logger.addAppender(error);
        }
        // Fixed at INFO, replacing any level configured for this name.
        logger.setLevel(Level.INFO);

        return logger;
    }


    /**
     * Inserts "_name" before the last dot of the common appender's file, so logs/app.log with name
     * order gives logs/app_order.log. A path with no dot, or only a leading one, gets "_order.log"
     * appended. Without a common file, the path falls back to user.home/logs/name.log.
     */
    public static RollingFileAppender<ILoggingEvent> createRollingFileAppender(String name, Level level) throws ScanException {
        ch.qos.logback.classic.LoggerContext context = (ch.qos.logback.classic.LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger root = context.getLogger("ROOT");
        String logFile = "";
        RollingFileAppender<ILoggingEvent> common = (RollingFileAppender<ILoggingEvent>) root.getAppender("common");
        if (common != null) {
            logFile = common.getFile();
        }


        if (StringUtils.isBlank(logFile)) {
            logFile = System.getProperty("user.home") + File.separator + "logs" + File.separator + name + ".log";
        } else {
            int i = logFile.lastIndexOf(".");
            if (i > 0) {
                logFile = logFile.substring(0, i) + "_" + name + logFile.substring(i);
            } else {
                logFile = logFile + "_" + name + ".log";
            }
        }

        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(context);
        // The name depends only on level, so the file appenders of different loggers share the
        // name file-info.
        appender.setName("file-" + level.levelStr.toLowerCase());
        // ${...} variables in the path are resolved against the context.
        appender.setFile(OptionHelper.substVars(logFile, context));
        appender.setAppend(true);
        appender.setPrudent(false);

        // The rolling policy reads this appender's raw file property, so setFile must come first.
        appender.setRollingPolicy(createSizeAndTimeBasedRollingPolicy(name, level, context, appender));
        // The common appender's encoder is shared; without that appender, a pattern encoder of
        // its own is made.
        if (common != null) {
            appender.setEncoder(common.getEncoder());
        } else {
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(context);
            encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
            encoder.start();
            appender.setEncoder(encoder);
        }




        // An appender that has not been started does not write events.
        appender.start();
        return appender;
    }

    public static ConsoleAppender<ILoggingEvent> createConsoleAppender() {
        ch.qos.logback.classic.LoggerContext context = (ch.qos.logback.classic.LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger root = context.getLogger("ROOT");
        // The root must have an appender named "console", since its encoder is reused; the new
        // appender writes to standard output by default.
        ConsoleAppender<ILoggingEvent> console = (ConsoleAppender<ILoggingEvent>) root.getAppender("console");

        ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
        appender.setContext(context);
        appender.setName("file-console");
        appender.setEncoder(console.getEncoder());
        appender.start();
        return appender;
    }

    private static SizeAndTimeBasedRollingPolicy<ILoggingEvent> createSizeAndTimeBasedRollingPolicy(String name, Level level, ch.qos.logback.classic.LoggerContext context, FileAppender<ILoggingEvent> appender) throws ScanException {
        ch.qos.logback.classic.Logger root = context.getLogger("ROOT");
        RollingFileAppender<ILoggingEvent> common = (RollingFileAppender<ILoggingEvent>) root.getAppender("common");
        // The common appender's rolling policy must be a SizeAndTimeBasedRollingPolicy; its
        // pattern is the template. Without that appender, the template sits beside the fallback
        // file: "logs/order.log" gives "logs/%d{yyyy-MM-dd}_order_%2i.log".
        SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = common == null ? null : (SizeAndTimeBasedRollingPolicy<ILoggingEvent>) common.getRollingPolicy();


        String logFilePattern = rollingPolicy != null ? rollingPolicy.getFileNamePattern()
                : new File(appender.rawFileProperty()).getParent() + File.separator + "%d{yyyy-MM-dd}_%2i.log";
        // The logger name goes before the literal "_%2i" index token; a template without that
        // exact token is left unchanged.
        String newPattern = logFilePattern.replace("_%2i", "_" + name + "_%2i");
        SizeAndTimeBasedRollingPolicy<ILoggingEvent> policy = new SizeAndTimeBasedRollingPolicy<>();

        String fp = OptionHelper.substVars(newPattern, context);
        // A file rolls at 20MB or when the date token changes; 30 periods are kept, and archives
        // are capped at 5GB in total.
        policy.setMaxFileSize(FileSize.valueOf("20MB"));
        policy.setFileNamePattern(fp);
        policy.setMaxHistory(30);
        policy.setTotalSizeCap(FileSize.valueOf("5GB"));
        // Parent and context must be set before start, which parses the file name pattern.
        policy.setParent(appender);
        policy.setContext(context);
        policy.start();
        return policy;
    }
}
