/*
 * Keeps an in-process map of held bill locks keyed by organization and bill number. getBillsLock
 * claims each bill with putIfAbsent. If it meets a bill held by another thread, it releases the
 * keys claimed in that call and throws a business exception naming the bill and the holder's
 * operation. unOperationLook removes only entries owned by the calling thread. The key is built
 * from the organization text, so both calls must receive it in the same form.
 */
package kd.imc.sim.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 开票单据操作锁：同一组织下的单据同一时间只允许一个开票/保存操作处理；
 * 锁归加锁的线程所有，同一线程可重复加锁，解锁只释放本线程持有的锁
 */
public class BillOperationLockUtil {

    /** 组织#单据编号 -> 持有锁的操作 */
    private static final Map<String, LockOwner> LOCKS = new ConcurrentHashMap<>();

    /**
     * Records the owning thread and whether the holder is a saved-preview submission; that flag
     * chooses the operation name in the conflict message.
     */
    private static class LockOwner {
        private final long threadId;
        private final boolean previewDataSave;

        LockOwner(long threadId, boolean previewDataSave) {
            this.threadId = threadId;
            this.previewDataSave = previewDataSave;
        }
    }

    /**
     * 锁定单据，有单据正被其他操作处理时释放本次已加的锁并抛出异常
     *
     * @param billNos         单据编号
     * @param previewDataSave 是否为已保存的预览数据（提交已保存的发票），用于占用提示
     * @param orgId           组织
     * @return 加锁成功
     */
    public static boolean getBillsLock(List<String> billNos, Boolean previewDataSave, long orgId) {
        long threadId = Thread.currentThread().getId();
        LockOwner owner = new LockOwner(threadId, Boolean.TRUE.equals(previewDataSave));
        List<String> locked = new ArrayList<>(billNos.size());
        for (String billNo : billNos) {
            String key = lockKey(String.valueOf(orgId), billNo);
            // putIfAbsent makes the check and the claim one atomic step, so two threads cannot
            // both take the same bill.
            LockOwner current = LOCKS.putIfAbsent(key, owner);
            if (current == null) {
                locked.add(key);
            } else if (current.threadId != threadId) {
                for (String lockedKey : locked) {
                    // Removal only succeeds while the entry is still this call's owner object.
                    LOCKS.remove(lockedKey, owner);
                }
                String operation = current.previewDataSave
                        ? ResManager.loadKDString("已保存发票的开票", "BillOperationLockUtil_1", "imc-sim-service")
                        : ResManager.loadKDString("拆分开票", "BillOperationLockUtil_2", "imc-sim-service");
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s正在进行%2$s操作，请稍后重试",
                        "BillOperationLockUtil_0", "imc-sim-service"), billNo, operation));
            }
        }
        return true;
    }

    /**
     * 释放本线程持有的单据锁
     */
    public static void unOperationLook(String orgId, List<String> billNos) {
        long threadId = Thread.currentThread().getId();
        for (String billNo : billNos) {
            String key = lockKey(orgId, billNo);
            LockOwner current = LOCKS.get(key);
            // Keys held by other threads, or not held at all, are skipped.
            if (current != null && current.threadId == threadId) {
                LOCKS.remove(key, current);
            }
        }
    }

    private static String lockKey(String orgId, String billNo) {
        return orgId + "#" + billNo;
    }
}
