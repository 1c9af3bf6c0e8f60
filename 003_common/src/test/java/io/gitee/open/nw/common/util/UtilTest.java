/*
 * Tests money conversion between yuan and fen, the logger's fallback file, snowflake id ordering
 * and Ant URL rules.
 */
package io.gitee.open.nw.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

    @Test
    void moneyConvertsBetweenYuanAndFen() {
        assertEquals(111, MoneyUtil.changYuan2Fen("1.11"));
        assertEquals("123.45", MoneyUtil.changFen2Yuan(12345));
        // 1.5 fen is 0.015 yuan, which comes out as "0.02", so the half is rounded up; formatWith2
        // pads "1.5" to two decimals.
        assertEquals("0.02", MoneyUtil.changFen2Yuan("1.5"));
        assertEquals("1.50", MoneyUtil.formatWith2("1.5"));
    }

    @Test
    void loggerWithoutACommonAppenderWritesToTheFallbackFile(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        // user.home is pointed at a temp directory and restored in finally, so the fallback log
        // lands in that directory under logs/fallback.log.
        System.setProperty("user.home", home.toString());
        try {
            LoggerContext.getLogger("fallback").info("into the fallback file");
        } finally {
            System.setProperty("user.home", userHome);
        }
        assertTrue(Files.readString(home.resolve("logs/fallback.log")).contains("into the fallback file"));
    }

    @Test
    void snowflakeIdsAreUniqueAndIncreasing() {
        SnowFlakeWorker worker = SnowFlakeWorker.getInstance();
        Set<Long> ids = new HashSet<>();
        long last = 0;
        // 20000 ids exceed the 4096 sequence values of one millisecond, so ids must stay unique
        // and increasing across millisecond boundaries and any sequence wrap.
        for (int i = 0; i < 20000; i++) {
            long id = worker.nextId();
            assertTrue(id > last);
            ids.add(id);
            last = id;
        }
        assertEquals(20000, ids.size());
    }

    @Test
    void urlRulesAreAntPatterns() {
        assertTrue(UrlChecker.checkUrl("/item/1/detail", "/item/**"));
        assertTrue(UrlChecker.checkUrl("/item/1", "/item/*"));
        // A single * matches one path segment only; ** matches any depth.
        assertFalse(UrlChecker.checkUrl("/item/1/detail", "/item/*"));
        assertFalse(UrlChecker.checkUrl("/user/1", "/item/**"));
    }
}
