/*
 * Copies the custom parameters the print page was opened with into a new map, so callers can add
 * or remove entries without changing the map held by the view's show parameter.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 纸质发票打印页面
 */
public class PaperPrintHelper {

    private PaperPrintHelper() {
    }

    /**
     * 打印页面打开时收到的自定义参数（type 打印类型、keys 发票主键等）的副本
     */
    public static Map<String, Object> getCustomParams(AbstractFormPlugin plugin) {
        return new HashMap<>(plugin.getView().getFormShowParameter().getCustomParams());
    }
}
