/*
 * Holds two read-only code sets for coal invoice lines: the accepted coal type codes, and the tax
 * classification codes whose lines need a coal type code. Callers test membership with contains.
 * Any attempt to add or remove entries throws UnsupportedOperationException.
 */
package kd.imc.sim.common.model.invoice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 煤炭种类代码
 */
public class CoalTypeCodeEnum {

    /** 煤炭种类代码的合法值 */
    public static final Set<String> coalTypeCodeSet = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("0100", "0201", "0202", "0203", "0204", "0300")));

    /** 需要填写煤炭种类代码的煤炭类税收分类编码 */
    public static final Set<String> coalTypeGoodsCode = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "1020101000000000000", "1020102000000000000", "1020103000000000000",
            "1020104000000000000", "1020105000000000000")));

    private CoalTypeCodeEnum() {
    }
}
