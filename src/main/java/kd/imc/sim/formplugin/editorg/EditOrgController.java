/*
 * Opens the bdm_org list page showing the organizations whose enterprise tax number matches the
 * given organization's. The tax number is also passed to the page as a custom parameter, and the
 * page is opened under the EDIT_ORG_CALLBACK key.
 */
package kd.imc.sim.formplugin.editorg;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;

public class EditOrgController {
    /**
     * Callback key passed to the list page so the caller can recognize the result it returns.
     */
    public static final String EDIT_ORG_CALLBACK = "EDIT_ORG_CALLBACK";

    public void openEditOrgView(AbstractFormPlugin that, long orgId, String caption){
        DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(orgId);
        String salerTaxNo = epInfoByOrg.getString("epinfo.number");

        // Filters by the tax number rather than the org id, so every organization registered under
        // the same taxpayer is listed.
        QFilter qFilter = new QFilter("epinfo.number", "=", salerTaxNo);
        Map<String,Object> customParams = Maps.newHashMap();
        customParams.put("salerTaxNo", salerTaxNo);
        ViewUtil.openListPage(that, qFilter, "bdm_org", EDIT_ORG_CALLBACK, true, false, null, customParams, caption);
    }

}
