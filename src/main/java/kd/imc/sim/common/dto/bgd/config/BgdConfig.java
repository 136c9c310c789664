/*
 * State and statistics for one customs-declaration collection run. It holds the organisation and
 * app key to collect for, the batch number, the issuing rule and options, and running counters for
 * new, updated, failed and already-pushed records. It also holds a map of newly collected exchange
 * rates awaiting saving and a map of new detail texts keyed by declaration number. It is one
 * mutable object shared across the run, and counters change only through get-then-set calls.
 */
package kd.imc.sim.common.dto.bgd.config;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报关单采集配置与采集过程的统计
 */
public class BgdConfig {

    /** 采集组织 */
    private DynamicObject org;
    /** 申报系统应用标识 */
    private String appKey;
    /** 采集批次号 */
    private String batchNo;
    /** 开票规则 */
    private DynamicObject issueRule;
    /** 开票方式 */
    private String issueConfig;
    /** 开票数量取值(1-法定第一数量 2-成交数量) */
    private String issueNumConfig;
    /** 新增条数 */
    private int newNum;
    /** 更新条数 */
    private int updateNum;
    /** 失败条数 */
    private int failNum;
    /** 已下推而跳过的条数 */
    private int alreadyPushed;
    /** 新采集的汇率(待保存) */
    private Map<String, DynamicObject> newExchangeRateMap;
    /** 新增的进销项详情(报关单号-内容) */
    private Map<String, String> detailMap;

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    /**
     * The issuing rule is held as the DynamicObject reference that was given.
     */
    public DynamicObject getIssueRule() {
        return issueRule;
    }

    public void setIssueRule(DynamicObject issueRule) {
        this.issueRule = issueRule;
    }

    /**
     * The value is a text code, "1" or "2", and other values are not rejected here.
     */
    public String getIssueNumConfig() {
        return issueNumConfig;
    }

    public void setIssueNumConfig(String issueNumConfig) {
        this.issueNumConfig = issueNumConfig;
    }

    public String getIssueConfig() {
        return issueConfig;
    }

    public void setIssueConfig(String issueConfig) {
        this.issueConfig = issueConfig;
    }

    /**
     * Counters are plain ints that start at 0, so an increment reads setNewNum(getNewNum() + 1).
     * Nothing here synchronises them.
     */
    public int getNewNum() {
        return newNum;
    }

    public void setNewNum(int newNum) {
        this.newNum = newNum;
    }

    public int getUpdateNum() {
        return updateNum;
    }

    public void setUpdateNum(int updateNum) {
        this.updateNum = updateNum;
    }

    /**
     * The fail count follows the same get-then-set pattern as the other counters.
     */
    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    public void setAlreadyPushed(int alreadyPushed) {
        this.alreadyPushed = alreadyPushed;
    }

    /**
     * The map is null until set, and it is stored and returned by reference, so entries put by any
     * holder are seen by all.
     */
    public Map<String, DynamicObject> getNewExchangeRateMap() {
        return newExchangeRateMap;
    }

    public void setNewExchangeRateMap(Map<String, DynamicObject> newExchangeRateMap) {
        this.newExchangeRateMap = newExchangeRateMap;
    }

    public Map<String, String> getDetailMap() {
        return detailMap;
    }

    /**
     * Keys are declaration numbers, so a second entry with the same number replaces the first.
     */
    public void setDetailMap(Map<String, String> detailMap) {
        this.detailMap = detailMap;
    }
}
