/*
 * Builds org-scoping query filters: goods codes and invoice titles match on the creating org field
 * createorg, while red confirm bills match on org.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 发票云基础资料的组织过滤：基础资料按创建组织隔离，单据按组织隔离
 */
public class ImcBaseDataHelper {

    private ImcBaseDataHelper() {
    }

    /** 商品编码（bdm_goods_info） */
    public static QFilter getGoodsInfoFilter(Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /** 开票抬头（bdm_invice_title_strate） */
    public static QFilter getInvTitleFilter(Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /** 红字确认单（sim_red_confirm_bill） */
    public static QFilter getRedConfirmFilter(Long orgId) {
        return new QFilter("org", "=", orgId);
    }
}
