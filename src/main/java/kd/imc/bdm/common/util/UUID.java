/*
 * Generates identifiers. next returns 32 hex characters from a random JDK UUID with its hyphens
 * removed. getBatchNumber joins a millisecond timestamp to a three-digit counter that all callers
 * share.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 流水号、批次号生成
 */
public class UUID {

    private static final AtomicInteger SEQ = new AtomicInteger();

    private UUID() {
    }

    /**
     * 32位无分隔符的唯一流水号
     */
    public static String next() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    public static String randomUUID() {
        return next();
    }

    /**
     * 批次号：毫秒时间戳 + 3位序号
     */
    public static String getBatchNumber() {
        // The counter cycles through residues 0 to 999. For example, the 1001st call gets 0 again,
        // printed "000". The result is 17 + 3 = 20 characters.
        int seq = SEQ.getAndIncrement() % 1000;
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%03d", seq);
    }
}
