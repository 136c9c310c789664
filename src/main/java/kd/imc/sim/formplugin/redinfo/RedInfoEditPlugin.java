/*
 * When a new red info record is created, sets org to the current org and then lets
 * AddInitRedInfoService.init fill the remaining fields from the page params.
 */
package kd.imc.sim.formplugin.redinfo;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.redinfo.service.AddInitRedInfoService;

/**
 * 红字信息表新增（sim_red_info）：按页面参数初始化（applicant 申请方、id 原发票主键、originalinvoicecode、
 * originalinvoiceno、originalissuetime、billno、systemsource、infotype），组织取当前组织。
 */
public class RedInfoEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("org", RequestContext.get().getOrgId());
        new AddInitRedInfoService().init(this);
    }
}
