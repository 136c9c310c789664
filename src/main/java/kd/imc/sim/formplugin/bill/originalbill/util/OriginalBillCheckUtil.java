/*
 * Shows a message as an error notification on a form plugin's view.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import kd.bos.form.plugin.AbstractFormPlugin;

public class OriginalBillCheckUtil {


    /**
     * 显示错误提示
     */
    public static void msgTips(AbstractFormPlugin formPlugin, String tipType,String tipMsg) {
        formPlugin.getView().showErrorNotification(tipMsg);
    }
}
