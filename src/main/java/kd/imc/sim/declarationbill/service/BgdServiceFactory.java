/*
 * Chooses the declaration collection service by the source value carried in the collection input.
 * The registry is filled once when the class loads.
 */
package kd.imc.sim.declarationbill.service;

import java.util.LinkedHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;
import kd.imc.sim.declarationbill.service.impl.XuNoiBgdCollectServiceImpl;

public class BgdServiceFactory {

    private static final Log LOG = LogFactory.getLog(BgdServiceFactory.class);

    /**
     * The source key "xunuo" is the only registration, so any other source gets null from this
     * lookup.
     */
    private static LinkedHashMap<String, BgdCollectService> bgdServiceMap = new LinkedHashMap<>();

    static {
        bgdServiceMap.put("xunuo", new XuNoiBgdCollectServiceImpl());
    }

    public static BgdCollectService getCollectService(BgdCollectDTO bgdCollectDTO) {
        try {
            return bgdServiceMap.get(bgdCollectDTO.getBgdSource());
        } catch (Exception e) {
            LOG.info("未找到对应的开票实现类");
            // The exception is rethrown as a MsgException carrying a user-facing message.
            throw new MsgException("暂不支持该报关单采集方式");
        }
    }
}
