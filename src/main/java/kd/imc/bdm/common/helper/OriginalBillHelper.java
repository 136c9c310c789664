/*
 * Wraps the form model's beginInit and endInit. Each noReact call must be followed by react, or
 * the model stays in init state.
 */
package kd.imc.bdm.common.helper;

import kd.bos.form.IFormView;

/**
 * 开票申请单表单：在插件中回写字段值时暂停、恢复值更新联动（不触发字段的值改变事件）
 */
public class OriginalBillHelper {

    private OriginalBillHelper() {
    }

    /** 暂停值更新联动 */
    public static void noReact(IFormView view) {
        view.getModel().beginInit();
    }

    /** 恢复值更新联动 */
    public static void react(IFormView view) {
        view.getModel().endInit();
    }
}
