/*
 * Builds download file names, fetches invoice file content and keeps records in the download
 * center entity. Content comes from an http URL, from the attachment file service, or, when there
 * is no URL, from base64 data that the invoicing server returns by order number. For many files,
 * saveDownLoadCenter first saves a record with status packing. uploadFileByUrls then zips the
 * files on a background thread with createZipFile, uploads the zip and updates the same record to
 * done or failed. addDownloadItem records a direct download that has already finished.
 */
package kd.imc.bdm.common.helper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票文件下载与下载中心（bdm_download_center）：文件信息是发票查询列表组装的 Map（fileUrl 文件地址、fileType 文件类型、
 * fileOrderNo 流水号、fileInvoiceNo 发票号码、buyername、invoiceamount、issuetime）；文件多时转到下载中心后台打包
 */
public class DownLoadCenterHelper {

    private static final Log LOG = LogFactory.getLog(DownLoadCenterHelper.class);

    private static final String DOWNLOAD_CENTER = "bdm_download_center";

    /** 下载中心状态：打包中 */
    private static final String STATUS_PACKING = "0";
    /** 下载中心状态：可下载（直接下载的已下载） */
    private static final String STATUS_DONE = "1";
    /** 下载中心状态：打包失败 */
    private static final String STATUS_FAIL = "2";

    private DownLoadCenterHelper() {
    }

    /**
     * 发票文件的下载文件名：发票号码_购方名称_金额_开票时间.文件类型
     */
    public static String warpDownloadFileName(Map<String, String> file) {
        StringBuilder name = new StringBuilder();
        // Joins the non-blank parts in this fixed order with underscores, e.g. invoice 123, buyer
        // X and amount 100.00 give 123_X_100.00.
        for (String key : new String[] {"fileInvoiceNo", "buyername", "invoiceamount", "issuetime"}) {
            String value = file.get(key);
            if (StringUtils.isNotBlank(value)) {
                name.append(name.length() > 0 ? "_" : "").append(value.trim());
            }
        }
        if (name.length() == 0) {
            // When no part is present, falls back to the order number, or to a random id when that
            // is blank too.
            name.append(StringUtils.defaultIfBlank(file.get("fileOrderNo"), UUID.next()));
        }
        // The file type defaults to pdf and is lower-cased.
        String type = StringUtils.defaultIfBlank(file.get("fileType"), "pdf").toLowerCase();
        // The characters \ / : * ? " < > | become underscores in the name part; the extension is
        // appended after the cleaning.
        return name.toString().replaceAll("[\\\\/:*?\"<>|]", "_") + '.' + type;
    }

    /**
     * 发票文件的内容：http 地址下载，文件服务路径读取；没有地址的（设备开具的）经开票服务按流水号取（base64）
     */
    public static InputStream getDownloadPdfInputStream(Map<String, String> file) throws IOException {
        String url = file.get("fileUrl");
        if (StringUtils.isNotBlank(url)) {
            // Values starting with http are fetched over the network; any other non-blank value is
            // read as an attachment file service path.
            return url.startsWith("http") ? getInputStream(url) : FileServiceFactory.getAttachmentFileService().getInputStream(url);
        }
        // Uses the doRequest overload without an explicit URL and sends the order number as a
        // one-element array.
        MsgResponse response = RequestUtils.doRequest(UUID.next(), "SimDownloadPdf", getOrderNoJson(file.get("fileOrderNo")));
        // A success code with blank data also fails, so the decoder never receives an empty
        // payload.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) || StringUtils.isBlank(response.getRespData())) {
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码%1$s获取文件失败：%2$s",
                    "DownLoadCenterHelper_0", "imc-bdm-common"), file.get("fileInvoiceNo"),
                    StringUtils.defaultString(response.getErrorMsg())));
        }
        // The whole file is decoded into memory.
        return new ByteArrayInputStream(Base64.getDecoder().decode(response.getRespData()));
    }

    /**
     * 下载 http 地址的文件
     */
    public static InputStream getInputStream(String url) throws IOException {
        return new URL(url).openStream();
    }

    /**
     * 开票服务按流水号取版式文件的请求数据
     */
    public static JSONArray getOrderNoJson(String orderNo) {
        JSONObject json = new JSONObject();
        json.put("orderno", orderNo);
        JSONArray array = new JSONArray();
        array.add(json);
        return array;
    }

    /**
     * @return 前缀_时间戳后缀，如 电子_20240101120000.zip
     */
    public static String generateFileName(String prefix, String suffix) {
        // The timestamp has second precision in the default time zone, so two calls within the
        // same second produce the same name.
        return prefix + '_' + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + suffix;
    }

    /**
     * 把文件打成临时 zip 文件，失败时为null
     */
    public static File createZipFile(String fileName, List<Map<String, String>> files) {
        File zipFile = null;
        try {
            // The temp file name ends with _ plus fileName, so the extension is kept.
            zipFile = Files.createTempFile("download_", "_" + fileName).toFile();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
                Set<String> names = new HashSet<>(files.size());
                byte[] buffer = new byte[8192];
                for (Map<String, String> file : files) {
                    String name = warpDownloadFileName(file);
                    // Duplicate entry names get a counter prefix: a second 123.pdf becomes
                    // 1_123.pdf and a third becomes 2_123.pdf.
                    for (int i = 1; !names.add(name); i++) {
                        name = i + "_" + warpDownloadFileName(file);
                    }
                    // The entry is opened before the content is fetched, so a failed fetch aborts
                    // the whole zip.
                    zip.putNextEntry(new ZipEntry(name));
                    try (InputStream in = getDownloadPdfInputStream(file)) {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            zip.write(buffer, 0, n);
                        }
                    }
                    zip.closeEntry();
                }
            }
            return zipFile;
        } catch (IOException | RuntimeException e) {
            LOG.error("打包下载文件失败：" + fileName, e);
            if (zipFile != null && zipFile.exists() && !zipFile.delete()) {
                LOG.error("删除临时文件失败");
            }
            return null;
        }
    }

    /**
     * 记一条直接下载的下载记录
     *
     * @param fileCount 文件数
     * @param fileType  下载文件类型，如 zip
     */
    public static void addDownloadItem(int fileCount, String fileType) {
        // The name is the localized prefix, an underscore, a yyyyMMddHHmmss stamp, then the dot
        // and type; the form id is empty.
        DynamicObject item = newItem(generateFileName(ResManager.loadKDString("发票下载", "DownLoadCenterHelper_1",
                "imc-bdm-common"), '.' + fileType), "", fileCount, new Date());
        item.set("filetype", fileType);
        item.set("status", STATUS_DONE);
        ImcSaveServiceHelper.save(item);
    }

    /**
     * 新建下载中心的打包任务
     */
    public static DynamicObject saveDownLoadCenter(IFormView view, String fileName, int fileCount, Date createTime) {
        DynamicObject item = newItem(fileName, view.getEntityId(), fileCount, createTime);
        // The file type is the text after the last dot, or empty when the name has no dot.
        item.set("filetype", StringUtils.substringAfterLast(fileName, "."));
        item.set("status", STATUS_PACKING);
        ImcSaveServiceHelper.save(item);
        return item;
    }

    /**
     * 后台打包文件并上传到文件服务，完成后更新下载中心的任务
     */
    public static void uploadFileByUrls(DynamicObject item, List<Map<String, String>> files) {
        // Runs asynchronously under the name download_center_pack. The method returns before
        // packing ends, and item and files are still read from that thread afterwards.
        ThreadPools.executeOnceIncludeRequestContext("download_center_pack", () -> {
            // The record name serves as both the zip name and the upload file name, so it should
            // carry its extension.
            String fileName = item.getString("name");
            File zipFile = createZipFile(fileName, files);
            if (zipFile == null) {
                item.set("status", STATUS_FAIL);
                item.set("errormsg", ResManager.loadKDString("打包文件失败", "DownLoadCenterHelper_2", "imc-bdm-common"));
            } else {
                try (InputStream in = new FileInputStream(zipFile)) {
                    // Uploads under the downloadcenter/ invoice directory and stores the returned
                    // URL on the record.
                    item.set("fileurl", FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("downloadcenter/") + fileName, fileName, in));
                    item.set("status", STATUS_DONE);
                } catch (IOException | RuntimeException e) {
                    LOG.error("上传下载文件失败：" + fileName, e);
                    item.set("status", STATUS_FAIL);
                    item.set("errormsg", e.getMessage());
                } finally {
                    // The temp zip is deleted whether the upload succeeded or failed.
                    if (!zipFile.delete()) {
                        LOG.error("删除临时文件失败");
                    }
                }
            }
            // Both the failure branch and the success branch reach this update, so the record
            // leaves packing status in either case.
            ImcSaveServiceHelper.update(item);
        });
    }

    /**
     * 提示到下载中心取文件
     */
    public static void showConfirmView(IFormView view) {
        view.showConfirm(ResManager.loadKDString("下载文件较多，已转到下载中心后台打包，请稍后到下载中心下载", "DownLoadCenterHelper_3",
                "imc-bdm-common"), "", MessageBoxOptions.OK, ConfirmTypes.Default, null);
    }

    private static DynamicObject newItem(String fileName, String formId, int fileCount, Date createTime) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_CENTER);
        item.set("name", fileName);
        item.set("formid", formId);
        item.set("filecount", fileCount);
        // The creator is the current user id parsed to long; a non-numeric id throws
        // NumberFormatException.
        item.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        item.set("createtime", createTime);
        return item;
    }
}
