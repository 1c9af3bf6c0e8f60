/*
 * Converts amounts between yuan and fen, given as strings or ints, using BigDecimal, and formats
 * amounts with a DecimalFormat; by default that is a two-decimal format held per thread.
 */
package io.gitee.open.nw.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class MoneyUtil {

    private MoneyUtil() {

    }
    /**
     * Always prints two decimals; for example, 1.5 becomes "1.50". DecimalFormat is not safe to
     * share between threads, so each thread has its own.
     */
    private static final ThreadLocal<DecimalFormat> df = ThreadLocal.withInitial(() -> new DecimalFormat("0.00"));


    /**
     * 金额乘以100，换算成分
     * @param money 金额
     * @return 返回分
     */
    public static int changYuan2Fen(String money) {
        // intValue drops any fraction of a fen, so "1.115" gives 111, and results beyond int range
        // wrap around.
        BigDecimal bigDecimal = new BigDecimal(money);
        return new BigDecimal("100").multiply(bigDecimal).intValue();
    }

    /**
     * 分转为元，保留两位小数
     * @param money        金额（分）
     * @param df           输出格式
     * @param roundingMode 舍入方式
     * @return 格式化后的元
     */
    public static String changFen2Yuan(String money, DecimalFormat df,RoundingMode roundingMode) {
        BigDecimal bigDecimal = new BigDecimal(money);
        // Divides to two places with the given rounding before formatting, so 12345 fen gives
        // "123.45" and 5 fen gives "0.05".
        return df.format(bigDecimal.divide(new BigDecimal("100"), 2, roundingMode));
    }
    public static String changFen2Yuan(int money, DecimalFormat df,RoundingMode roundingMode) {
        BigDecimal bigDecimal = new BigDecimal(money);
        return df.format(bigDecimal.divide(new BigDecimal("100"), 2, roundingMode));
    }

    public static String changFen2Yuan(String money, DecimalFormat df) {
        // Uses HALF_UP rounding unless told otherwise.
        return changFen2Yuan(money, df,RoundingMode.HALF_UP);
    }

    public static String changFen2Yuan(int money, DecimalFormat df) {
        return changFen2Yuan(money, df,RoundingMode.HALF_UP);
    }

    public static String changFen2Yuan(String money) {
        return changFen2Yuan(money, df.get());
    }

    public static String changFen2Yuan(int money) {
        return changFen2Yuan(money, df.get());
    }


    /**
     * Formats a yuan amount with two decimals, for example "3" becomes "3.00"; extra digits are
     * rounded by DecimalFormat's default half-even mode.
     */
    public static String formatWith2(String money) {
        return format(money, df.get());
    }


    public static String format(String money, DecimalFormat df) {
        BigDecimal bigDecimal = new BigDecimal(money);
        return df.format(bigDecimal);
    }


    /**
     * Prints 111 for 1.11 yuan.
     */
    public static void main(String[] args) {
        int i = changYuan2Fen("1.11");
        System.out.println(i);
    }

}
