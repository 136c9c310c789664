/*
 * Builds document numbers as the prefix, the current time formatted to 17 digits down to the
 * millisecond, then randomLength random decimal digits. For example, prefix "FP" with randomLength
 * 4 gives 2 + 17 + 4 = 23 characters.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 单据编号生成
 */
public class NumberGenerateUtil {

    private NumberGenerateUtil() {
    }

    /**
     * 前缀 + 毫秒时间戳 + 指定位数的随机数字
     */
    public static String generateByPrefixWithRandom(String prefix, int randomLength) {
        StringBuilder sb = new StringBuilder(prefix);
        // SimpleDateFormat is not meant to be shared across threads, so a new one is created per
        // call.
        sb.append(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        // A randomLength of zero or less appends no digits.
        for (int i = 0; i < randomLength; i++) {
            sb.append(ThreadLocalRandom.current().nextInt(10));
        }
        return sb.toString();
    }
}
