/*
 * Shows or hides special-business fields on a bill form according to the special type code in the
 * form's model. showOrHideFields first hides one fixed set of fields, then shows the subset mapped
 * to the selected code, and renames the two address captions for E03 and E06.
 * dealShowOrHideSpecailAreaMethod separately toggles the traveler and vehicle/vessel panels. The
 * only shared state is the two immutable constant tables.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

public class AllESpecialTypeControl {
    /**
     * Union of every field the special types can show. Hiding this whole set first keeps fields
     * from a previously selected type from staying visible.
     */
    private static final Set<String> ALL_E_SPECIALTYPE_ALL_FIELD = new ImmutableSet.Builder<String>().add("simpleaddress",
            "detailaddress",
            "crosscitysign",
            "areaunit",
            "buildingname",
            "landtaxno",
            "estateid",
            "leasedate",
            "estatecode",
            "approvedprice",
            "actualturnover",
            "crosscitytaxverifyno").add("splitrule","mergerule")
            .add("unit", "specification", "unitprice", "taxunitprice", "num")
            .build();

    /**
     * Fields to re-show per type code. A code with no entry, such as E12 or E09, gets an empty
     * collection, so every field hidden in the first step stays hidden.
     */
    private static final ImmutableMultimap<String, String> ALL_E_SPECIALTYPE_SHOW = new ImmutableMultimap.Builder<String, String>()
            .putAll("E03", new String[]{"simpleaddress", "detailaddress", "buildingname", "landtaxno", "crosscitysign", "crosscitytaxverifyno"})
            .putAll("E06", new String[]{"simpleaddress", "detailaddress", "crosscitysign", "areaunit", "estateid", "leasedate", "unitprice", "taxunitprice", "num"})
            .putAll("E05", new String[]{"unitprice", "taxunitprice", "num"})
            .putAll("E04", new String[]{"unit", "specification", "unitprice", "taxunitprice", "num"})
            .putAll("E01", new String[]{"unit", "specification", "unitprice", "taxunitprice", "num","splitrule","mergerule"})
            .putAll("E18", new String[]{"unit", "specification", "unitprice", "taxunitprice", "num","splitrule","mergerule"})
            .build();

    /**
     * 根据所选的全电业务类型显示/隐藏相应字段
     */
    public static void showOrHideFields(AbstractFormPlugin formPlugin, boolean isFromRedConfrim) {
        //判断是否为全电
        String invoiceType = (String) formPlugin.getView().getModel().getValue("invoicetype");
        // Any exception while reading iselepaper leaves it null, and the check below then turns on
        // the invoice type alone.
        String isElePaper = null;
        try {
            isElePaper = (String) formPlugin.getView().getModel().getValue("iselepaper");
        } catch (Exception e) {
        }
        // When called from red confirmation, the all-electric check is skipped and fields are
        // always processed.
        if (!isFromRedConfrim) {
            // Returns only when the invoice type is not all-electric and the paper flag also fails
            // the check.
            if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
                return;
            }
        }
        String specialType = (String) formPlugin.getView().getModel().getValue("specialtype");
        // These codes return before any visibility change, so the fields keep whatever state they
        // already had.
        if (StringUtils.isBlank(specialType) || "00".equals(specialType) || "E14".equals(specialType)) {
            // 为空、00 或 E14 时不处理特殊业务字段
            return;
        }
        String[] speicialAllField = ALL_E_SPECIALTYPE_ALL_FIELD.toArray(new String[0]);
        // For E12 the five quantity and price fields are taken out of the hide list, so they keep
        // their current visibility while the address and rule fields are hidden.
        if ("E12".equals(specialType)) {
            Set<String> fields = Arrays.stream(speicialAllField).collect(Collectors.toSet());
            fields.remove("unit");
            fields.remove("specification");
            fields.remove("unitprice");
            fields.remove("taxunitprice");
            fields.remove("num");
            speicialAllField = fields.toArray(new String[0]);
        }
        // Hiding must come before showing, because every field in a show list is also in the hide
        // set.
        formPlugin.getView().setVisible(Boolean.FALSE, speicialAllField);
        ImmutableCollection<String> showFields = ALL_E_SPECIALTYPE_SHOW.get(specialType);
        if (!CollectionUtils.isEmpty(showFields)) {
            formPlugin.getView().setVisible(Boolean.TRUE, showFields.toArray(new String[0]));
        }
        // Only these two codes rename the shared address captions; other codes leave the captions
        // as they were last set.
        if ("E03".equals(specialType)) {
            OriginalBillPluginAddControl.setCaptionByName(formPlugin.getView(), "simpleaddress", "建筑服务发生地");
            OriginalBillPluginAddControl.setCaptionByName(formPlugin.getView(), "detailaddress", "发生地详细地址");
        } else if ("E06".equals(specialType)) {
            OriginalBillPluginAddControl.setCaptionByName(formPlugin.getView(), "simpleaddress", "不动产地址");
            OriginalBillPluginAddControl.setCaptionByName(formPlugin.getView(), "detailaddress", "不动产详细地址");
        }
    }


    /**
     * 全电 - 旅客运输 / 货物运输 特殊区域显示隐藏方法
     */
    public static void dealShowOrHideSpecailAreaMethod(AbstractFormPlugin formPlugin) {
        String specialType = (String) formPlugin.getView().getModel().getValue("specialtype");
        // With no type selected, both panels are hidden and the quantity fields are left alone.
        if (StringUtils.isBlank(specialType)) {
            formPlugin.getView().setVisible(Boolean.FALSE, "travelerflex");

            formPlugin.getView().setVisible(Boolean.FALSE, "vehichevesselflex");
            return;
        }
        //旅客运输
        if ("E09".equals(specialType)) {
            formPlugin.getView().setVisible(Boolean.TRUE, "travelerflex");
        } else {
            formPlugin.getView().setVisible(Boolean.FALSE, "travelerflex");
        }

        // E07 also shows the unit, quantity and price fields. For other codes the else branch
        // hides only the panel, so those fields keep the visibility set by showOrHideFields.
        if ("E07".equals(specialType)) {
            formPlugin.getView().setVisible(Boolean.TRUE, "vehichevesselflex");
            formPlugin.getView().setVisible(Boolean.TRUE, new String[]{"unit", "num", "unitprice", "taxunitprice"});
        } else {
            formPlugin.getView().setVisible(Boolean.FALSE, "vehichevesselflex");
        }
    }

}
