// Stand-in for the Kingdee Cosmic platform (kd.bos): looks up conversion links between bills (kd.bos.host.BotpLinks), members this app calls only.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.BotpLinks;

public class BFTrackerServiceHelper {
    /** 目标单 targetBillIds 的源单：源单实体 -> 源单 id */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetBillIds) {
        List<Long> ids = Arrays.asList(targetBillIds);
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (BotpLinks.Link link : BotpLinks.all()) {
            if (link.targetEntity.equals(targetEntity) && ids.contains(link.targetBillId())) {
                sources.computeIfAbsent(link.sourceEntity, k -> new HashSet<>()).add(link.sourceBillId());
            }
        }
        return sources;
    }

    /** 源单 sourceBillIds（sourceEntryIds 不为 null 时只取这些分录行）下推生成的目标行 */
    public static List<BFRow> loadTargetRowIds(String sourceEntity, Long[] sourceBillIds, Long[] sourceEntryIds) {
        List<Long> billIds = Arrays.asList(sourceBillIds);
        List<Long> entryIds = sourceEntryIds == null ? null : Arrays.asList(sourceEntryIds);
        List<BFRow> rows = new ArrayList<>();
        for (BotpLinks.Link link : BotpLinks.all()) {
            if (link.sourceEntity.equals(sourceEntity) && billIds.contains(link.sourceBillId())
                    && (entryIds == null || entryIds.contains(link.sourceEntryId()))) {
                rows.add(new BFRow(new BFRowId(link.targetBillId(), link.targetEntryId()),
                        new BFRowId(link.sourceBillId(), link.sourceEntryId())));
            }
        }
        return rows;
    }
}
