/*
 * Single-field holder for a layout file address, with no checks on the value.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 发票版式文件地址查询结果
 */
public class AllEleQueryUrlResponseDTO {

    /** 版式文件地址 */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
