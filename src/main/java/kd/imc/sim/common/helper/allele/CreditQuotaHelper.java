/*
 * Gives a tax number's available credit quota as formatted text, cached under "creditQuota_" plus
 * the tax number. getCreditQuota reads the cache first and otherwise queries the platform. It
 * stores the result through setCreditQuota, so cached values always have the format from
 * getNumberFormat.
 */
package kd.imc.sim.common.helper.allele;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * 数电授信额度：缓存 creditQuota_税号（4小时），无缓存时向数电平台查询
 */
public class CreditQuotaHelper {

    /**
     * Cache lifetime in seconds: 14400 seconds is 4 hours.
     */
    private static final int TIMEOUT = 14400;

    private CreditQuotaHelper() {
    }

    public static String getCreditQuota(AbstractFormPlugin plugin, String taxNo) {
        String quota = CacheHelper.get("creditQuota_" + taxNo);
        if (quota != null) {
            return quota;
        }
        AllEleRequestDTO request = new AllEleRequestDTO();
        request.setRequest_path(AllEleInterfaceTypeEnum.QUERY_CREDIT_QUOTA.getRequestPath());
        AllEleResponseDTO<Map> response = AllEleServiceHelper.doPost(taxNo, request, Map.class);
        // If the call fails, or the data or availableVolume is missing, the platform description
        // is shown as a tip and an empty string is returned. Nothing is cached, so the next call
        // queries again.
        if (!response.getSuccess() || response.getData() == null || response.getData().get("availableVolume") == null) {
            plugin.getView().showTipNotification(response.getDescription());
            return "";
        }
        setCreditQuota(taxNo, new BigDecimal(response.getData().get("availableVolume").toString()));
        // Returns what the cache now holds, which is the formatted text stored just above.
        return CacheHelper.get("creditQuota_" + taxNo);
    }

    public static void setCreditQuota(String taxNo, BigDecimal quota) {
        // A null quota leaves any cached value in place.
        if (quota != null) {
            CacheHelper.put("creditQuota_" + taxNo, getNumberFormat(quota), TIMEOUT);
        }
    }

    /**
     * 千分位、两位小数
     */
    public static String getNumberFormat(BigDecimal amount) {
        // For example, 1234567.891 becomes "1,234,567.89". DecimalFormat rounds HALF_EVEN by
        // default, so 0.125 becomes "0.12".
        return new DecimalFormat("#,##0.00").format(amount);
    }
}
