/*
 * Holds small result types for the original-bill utilities. The outer class only groups the nested
 * CheckResult and cannot be instantiated.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 原始单工具类的返回对象
 */
public class Dto {

    /**
     * The private constructor stops the holder from being created.
     */
    private Dto() {
    }

    /**
     * 校验结果：错误信息与需要更新的单据
     */
    public static class CheckResult {

        /** 错误信息 */
        private ArrayList<String> errMsgList;
        /** 需要更新的单据 */
        private ArrayList<DynamicObject> updateList;

        public ArrayList<String> getErrMsgList() {
            return errMsgList;
        }

        /**
         * The list is stored by reference, so later changes made by the caller show through the
         * getter.
         */
        public void setErrMsgList(ArrayList<String> errMsgList) {
            this.errMsgList = errMsgList;
        }

        /**
         * The list is kept by reference and is not copied.
         */
        public void setUpdateList(ArrayList<DynamicObject> updateList) {
            this.updateList = updateList;
        }
    }
}
