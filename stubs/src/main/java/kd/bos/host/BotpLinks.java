// Stand-in host (not platform API): the conversion (push) links between source and target bill rows: those made by pushes in this run (ids read live from the rows, with the rule that made them) and rows of the entity botp_link loaded as scenario data.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BotpLinks {
    /** one link; entry rows may be null (a bill-level link) */
    public static class Link {
        public final String sourceEntity;
        public final String targetEntity;
        /** the conversion rule that made the link (null for a stored link) */
        public final String ruleId;
        private final DynamicObject sourceBill;
        private final DynamicObject sourceRow;
        private final DynamicObject targetBill;
        private final DynamicObject targetRow;
        private final long[] ids;
        /** host: the target row's values last written back to the source row (write-back field -> value) */
        public final Map<String, BigDecimal> written = new HashMap<>();

        Link(String ruleId, String sourceEntity, DynamicObject sourceBill, DynamicObject sourceRow,
             String targetEntity, DynamicObject targetBill, DynamicObject targetRow) {
            this.sourceEntity = sourceEntity;
            this.targetEntity = targetEntity;
            this.ruleId = ruleId;
            this.sourceBill = sourceBill;
            this.sourceRow = sourceRow;
            this.targetBill = targetBill;
            this.targetRow = targetRow;
            this.ids = null;
        }

        Link(DynamicObject stored) {
            this.sourceEntity = stored.getString("sentity");
            this.targetEntity = stored.getString("tentity");
            this.ruleId = null;
            this.sourceBill = null;
            this.sourceRow = null;
            this.targetBill = null;
            this.targetRow = null;
            this.ids = new long[]{stored.getLong("sbillid"), stored.getLong("sentryid"),
                    stored.getLong("tbillid"), stored.getLong("tentryid")};
        }

        private long id(int i, DynamicObject live) {
            return ids != null ? ids[i] : live == null ? 0L : live.getLong("id");
        }

        public long sourceBillId() {
            return id(0, sourceBill);
        }

        public long sourceEntryId() {
            return id(1, sourceRow);
        }

        public long targetBillId() {
            return id(2, targetBill);
        }

        public long targetEntryId() {
            return id(3, targetRow);
        }
    }

    private static final List<Link> LIVE = new ArrayList<>();

    public static synchronized void add(String ruleId, String sourceEntity, DynamicObject sourceBill, DynamicObject sourceRow,
                                        String targetEntity, DynamicObject targetBill, DynamicObject targetRow) {
        LIVE.add(new Link(ruleId, sourceEntity, sourceBill, sourceRow, targetEntity, targetBill, targetRow));
    }

    /** the links of this run, then the stored botp_link rows (if the scenario has that entity) */
    public static synchronized List<Link> all() {
        List<Link> all = new ArrayList<>(LIVE);
        if (Thread.currentThread().getContextClassLoader().getResource("metadata/botp_link") != null) {
            for (DynamicObject row : DataStore.all("botp_link")) {
                all.add(new Link(row));
            }
        }
        return all;
    }

    public static synchronized void clear() {
        LIVE.clear();
    }
}
