/*
 * Static helpers behind the invoice query list's toolbar actions. Most public methods read the
 * selected rows of the "billlistap" list, load them as invoice objects, run permission and per-row
 * checks, and then open a dialog, show a notification or produce a download. Download paths build
 * one file map per file with putOfdMapData or putAllEOfdMapData. A single map is saved to the temp
 * file cache and opened; several maps are zipped or handed to the download center, and then
 * downloadflag is set. Page cache entries are shared with the list plugin: export reads
 * SEARCH_DATE and exportFilters, downloadAllEleFile writes fileType before a login round trip, and
 * listAbolish writes cancelOrRedArInvoiceBillPks and iselepaper. callBack sends one callback per
 * invoice, then writes amounts back on a pool thread.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.EquipmentConstant;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleQueryUrlDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DeviceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.EasBusinessHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.allele.AllEleQueryUrlResponseDTO;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.FiArFinArBillHelper;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 发票云-发票查询列表控制层
 **/
public class InvoiceQueryControl {

	private static final Log LOG = LogFactory.getLog(InvoiceQueryControl.class);
	/**
	 * Form id of the resend dialog used when exactly one row is selected; a larger selection uses
	 * the label variant instead.
	 */
	private static final String SIM_MESSAGE_RESEND = "sim_message_resend";
	// 可作废的发票状态：正常、作废中
	private static final Set<String> INVOICE_STATUS_CAN_INVALID = Sets.newHashSet("0", "7");
	/**
	 * Callback id for the single-row resend dialog; MSG_RE_SEND_EMAIL below is the one for a
	 * multi-row selection.
	 */
	public static final String MSG_RE_SEND = "msg_resend";
	public static final String MSG_RE_SEND_EMAIL = "msg_resend_email";
	/**
	 * 查询日期
	 */
	public static final String SEARCH_DATE = "search_date";

	/**
	 * @param formPlugin
	 * @Description 发票重发
	 */
	public static void reSend(AbstractListPlugin formPlugin) {

		// Every selection-based action in this class reads the list control under the key
		// billlistap.
		BillList billList = formPlugin.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// A null or empty selection skips the whole block and ends at the tip at the bottom of the
		// method.
		if (null != selectedRows && !selectedRows.isEmpty()) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			// The limit is exclusive of 201 but inclusive of 200: 200 selected rows pass and 201
			// are rejected before anything is loaded.
			if (primaryKeyValues.length > 200) {
				formPlugin.getView().showTipNotification(
						ResManager.loadKDString("请先选中少于200条要操作的数据行", "InvoiceQueryControl_1", "imc-sim-service"));
				return;
			}
			DynamicObject[] objects = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache
					.getDataEntityType("sim_vatinvoice"));
			int selLength = objects.length;
            // 管控组织与列表一致性
            CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(formPlugin, ImcPermItemEnum.BTN_RE_SEND, objects);
			// The loop stops at the first failing row. Some rules only show a tip and return,
			// while others throw KDBizException, so a failure can reach the caller either way.
			for (DynamicObject obj : objects) {
				if (!(InvoiceUtils.isEtcInvoice(obj.getString("invoicetype"))
                        || InvoiceUtils.isVolumeInvCreatePdf(obj))) {
					formPlugin.getView().showTipNotification(
							ResManager.loadKDString("请选择发票种类为'电子发票'的数据行进行重发操作", "InvoiceQueryControl_2", "imc-sim-service"));
					return;
				}
				// Per the message shown, buyertype 8 marks rows imported from Excel, and these are
				// never resent.
				if ("8".equals(obj.getString("buyertype"))) {
					formPlugin.getView().showTipNotification(
							ResManager.loadKDString("通过excel导入的发票信息不允许进行重发操作", "InvoiceQueryControl_3", "imc-sim-service"));
					return;
				}
        		String fileUrl = obj.getString("fileurl");
				// Invoices that are not all-electronic must already have a fileurl. All-electronic
				// ones may lack it here and are checked again below only when they are the sole
				// selection.
				if(!InvoiceUtils.isAllEInvoice(obj.getString("invoicetype")) && (StringUtils.isBlank(fileUrl))){
					throw new KDBizException(String.format(
							ResManager.loadKDString("发票代码：%1$s,发票号码：%2$s,的发票文件地址不存在，不支持重发,请重新选择", "InvoiceQueryControl_4",
									"imc-sim-service"), obj.getString("invoicecode"),
							obj.getString("invoiceno")));
				}
				if ("9".equals(obj.getString("buyertype"))) {
					throw new KDBizException(ResManager.loadKDString("所选数据包含进项下载数据不允许重发", "InvoiceQueryControl_5", "imc-sim-service"));
				}
				// An all-electronic invoice whose fileurl is a non-http path (a local file server
				// path) has no public link for email or SMS, so it is rejected.
				if (InvoiceUtils.isAllEInvoice(obj.getString("invoicetype"))&&StringUtils.isNotBlank(fileUrl) && !fileUrl.startsWith("http")) {
					throw new KDBizException(ResManager.loadKDString("当前发票未上传公网，无可访问链接，不支持推送邮件、短信", "InvoiceQueryControl_6", "imc-sim-service"));
				}
				// With exactly one row, a blank fileurl is rejected even for an all-electronic
				// invoice. With two or more rows, such an invoice can pass with no fileurl.
				if(selLength == 1){
					if(StringUtils.isBlank(obj.getString("fileurl"))){
						throw new KDBizException(String.format(
								ResManager.loadKDString("发票代码：%1$s,发票号码：%2$s,的发票文件地址不存在，不支持重发,请重新选择", "InvoiceQueryControl_4",
										"imc-sim-service"), obj.getString("invoicecode"),
								obj.getString("invoiceno")));
					}
				}
			}
			Map<String, Object> param = new HashMap<>(4);
			// One row passes the current row's single key rather than an array and opens
			// sim_message_resend. Two or more rows pass the full key array to
			// sim_message_resend_label.
			if (primaryKeyValues.length == 1) {
				param.put("pks", billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
				ViewUtil.openDialog(formPlugin, param, SIM_MESSAGE_RESEND, MSG_RE_SEND);
				return;
			}
			param.put("pks", primaryKeyValues);
			ViewUtil.openDialog(formPlugin, param, "sim_message_resend_label", MSG_RE_SEND_EMAIL);
			return;
		}
		formPlugin.getView().showTipNotification(ResManager.loadKDString("请先选中要操作的数据行", "InvoiceQueryControl_0", "imc-sim-service"));
	}


	/**
	 * @param formPlugin
	 * @Description 导出
	 */
	public static void export(AbstractListPlugin formPlugin) {
		Map<String, Object> param = new HashMap<>(4);
		BillList billList = formPlugin.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// With a selection, only the selected keys go to the dialog. With none, the dialog gets
		// the search date and filters that the list stored in page cache.
		if (null != selectedRows && !selectedRows.isEmpty()) {
			DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
					EntityMetadataCache.getDataEntityType("sim_vatinvoice"));

            CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(formPlugin, ImcPermItemEnum.SIM_BDM_DERIVE, invoiceArray);
			param.put("keys", selectedRows.getPrimaryKeyValues());
		} else {
			String searchDate = formPlugin.getPageCache().get(SEARCH_DATE);
			param.put(SEARCH_DATE, searchDate);
			String qFilter = formPlugin.getPageCache().get("exportFilters");
			param.put("exportFilters", qFilter);
		}
		// The list's main-org filter is always passed along as JSON, whether or not rows are
		// selected.
		param.put("orgIdFilter", SerializationUtils.toJsonString(billList.getMainOrgQFilter()));
		ViewUtil.openDialog(formPlugin, param, "sim_export_invoice_dialog", "export_invoice_dialog");
	}

	/**
	 * @param plugin
	 * @Description 导入
	 */
	public static void invoiceImport(AbstractListPlugin plugin) {
		ViewUtil.openDialog(plugin, null, "sim_invoice_import", "invoice_import");
	}

	/**
	 * @param formPlugin
	 * @Description 同步
	 */
	public static void invoicesync(AbstractListPlugin formPlugin) {
		ViewUtil.openDialog(formPlugin, null, "sim_sync_invoice_dialog", "sync_invoice_dialog");
	}

	/**
	 * @param formPlugin
	 * @Description 下载
	 */
	public static boolean download(AbstractListPlugin formPlugin) {
		BillList billList = formPlugin.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Rows are loaded with the list model's own entity type rather than a fixed entity name.
		DynamicObject[] dObjects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
				billList.getListModel().getDataEntityType());

        // 管控组织与列表一致性
        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(formPlugin, ImcPermItemEnum.BTN_DOWNLOAD, dObjects);

		List<Map<String, String>> ofdList = new ArrayList<>(dObjects.length);
		boolean isChooseDownloadInvoiceType = false;
		StringBuilder errInvoiceNo = new StringBuilder();
		// Non-all-electronic invoices need ofdstatus "1" (file generated). Failing numbers are
		// collected with a trailing comma, for example "1001,1002,".
		for (DynamicObject invoiceDynamicObject : dObjects) {
			if (!InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype"))
					&& !"1".equals(invoiceDynamicObject.getString("ofdstatus"))) {
				errInvoiceNo.append(invoiceDynamicObject.getString("invoiceno")).append(',');
			} else {
				putOfdMapData(ofdList, invoiceDynamicObject);
				if (InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype"))) {
					isChooseDownloadInvoiceType = true;
				}
			}
		}

		// A single invoice without a file aborts the whole download and returns false.
		if (errInvoiceNo.length() > 0) {
			formPlugin.getView().showErrorNotification(String
					.format(ResManager.loadKDString("发票号码:%s还未生成发票文件，请稍候下载", "InvoiceQueryControl_7", "imc-sim-service"), errInvoiceNo.toString()));
			return false;
		}
		// If any all-electronic invoice is selected, no file is fetched here. A file-type chooser
		// opens instead, and false tells the caller that nothing was downloaded.
		if (isChooseDownloadInvoiceType) {
			ViewUtil.openDialog(formPlugin, null, "sim_choose_invoice_type", "sim_choose_invoice_type");
			return false;
		}
		downloadFile(formPlugin, dObjects, ofdList);
		return true;
	}

	/**
	 * @param formPlugin
	 * @Description 下载发票文件
	 */
	public static void downloadAllEleFile(AbstractListPlugin formPlugin, String fileType) {

		BillList billList = formPlugin.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		DynamicObject[] dObjects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
				billList.getListModel().getDataEntityType());

		List<Map<String, String>> ofdList = new ArrayList<>(dObjects.length);
		// The type list is comma separated and blanks are dropped, so "pdf,ofd," becomes {pdf,
		// ofd}. Letter case is kept as given and compared case-insensitively below.
		Set<String> splitType = Arrays.stream(fileType.split(","))
                .filter(o -> StringUtils.isNotBlank(o)).collect(Collectors.toSet());
		boolean isNeedLogin = false;
		// A login check is needed only when some all-electronic invoice lacks the stored URL for a
		// requested type. Other invoice kinds never trigger it.
		for (String s : splitType) {
			for (DynamicObject invoice : dObjects) {
				if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
					if (s.equalsIgnoreCase("pdf") && StringUtils.isBlank(invoice.getString("pdffileurl"))) {
						isNeedLogin = true;
					}
					if (s.equalsIgnoreCase("ofd") && StringUtils.isBlank(invoice.getString("fileurl"))) {
						isNeedLogin = true;
					}
					if (s.equalsIgnoreCase("xml") && StringUtils.isBlank(invoice.getString("xmlfileurl"))) {
						isNeedLogin = true;
					}
				}
			}
		}
		if (isNeedLogin) {
			LOG.info("enterOpenLogin");
			// The tax number comes from the first row only. Specialtype "02" switches to the
			// buyer's tax number, the same rule used in queryUrl and listAbolish.
			String taxNo = dObjects[0].getString("salertaxno");
			String specialType = dObjects[0].getString("specialtype");
			if ("02".equals(specialType)) {
				taxNo = dObjects[0].getString("buyertaxno");
			}
			HashMap<String, Object> param = Maps.newHashMap();
			param.put("salertaxno", taxNo);
			boolean isNeedlogin = AllEleServiceHelper.isNeedLogin(formPlugin, param);
			LOG.info("是否进行了登录" + isNeedlogin);
			// When a login was started, the requested types are kept in page cache under fileType
			// and nothing is downloaded in this call.
			if (isNeedlogin) {
				formPlugin.getPageCache().put("fileType", fileType);
				return;
			}
		}
		// Maps are built type by type, then invoice by invoice. Two types over three invoices give
		// six maps, so even one invoice asked for "pdf,ofd" takes the zip branch.
		for (String type : splitType) {
			for (DynamicObject invoice : dObjects) {
				putAllEOfdMapData(ofdList, invoice, type);
			}
		}
		downloadAllEleFile(formPlugin, dObjects, ofdList);
	}

	/**
	 * Produces the actual file for the maps built by the public method of the same name, then
	 * marks every loaded invoice as downloaded.
	 */
	private static void downloadAllEleFile(AbstractListPlugin formPlugin, DynamicObject[] dObjects, List<Map<String, String>> ofdList) {
		// Exactly one map is streamed, saved to the temp file cache with timeout argument 7200 and
		// opened. Try-with-resources closes the stream on every path.
		if (ofdList.size() == 1) {
			String fileName = DownLoadCenterHelper.warpDownloadFileName(ofdList.get(0));
			LOG.info("ofdList:" + JSONObject.toJSONString(ofdList));
			try (InputStream in = DownLoadCenterHelper.getDownloadPdfInputStream(ofdList.get(0))) {
				LOG.info("fileSize:" + in.available());
				String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 7200);
				PermissionHelper.checkTempFilePermission(urls,"sim","sim_vatinvoice",
						ImcPermItemEnum.BTN_DOWNLOAD.getPermId());
				formPlugin.getView().openUrl(urls);
			} catch (Exception e) {
				throw new KDBizException(ResManager.loadKDString("发票文件下载异常", "InvoiceQueryControl_8", "imc-sim-service"));
			}
		} else {
			// Several maps go to the zip or download-center path. The label is chosen from the
			// first row's invoice type only, and the download is then recorded with its file
			// count.
			downloadFile(formPlugin.getView(), ofdList, InvoiceUtils.isEtcInvoice(dObjects[0].getString("invoicetype")) ? "电子" : "纸质");
			DownLoadCenterHelper.addDownloadItem(ofdList.size(), "zip");
		}
		saveDownloadLable(dObjects);
	}

	/**
	 * Sets downloadflag "2" on every passed invoice, including any that contributed no map, and
	 * saves them all in one call.
	 */
	private static void saveDownloadLable(DynamicObject[] dObjects) {
		for (DynamicObject dObject : dObjects) {
			dObject.set("downloadflag", "2");
		}
		ImcSaveServiceHelper.save(dObjects);
	}

	/**
	 * Same flow as the private downloadAllEleFile, except that only fetching the stream is
	 * wrapped. Failures from saving to the cache or from the permission check propagate as thrown.
	 */
	public static void downloadFile(AbstractListPlugin formPlugin, DynamicObject[] dObjects, List<Map<String, String>> ofdList) {
		if (ofdList.size() == 1) {
			String fileName = DownLoadCenterHelper.warpDownloadFileName(ofdList.get(0));
			InputStream in;
			try {
				in = DownLoadCenterHelper.getDownloadPdfInputStream(ofdList.get(0));
			} catch (Exception e) {
				throw new KDBizException(ResManager.loadKDString("发票文件下载异常", "InvoiceQueryControl_8", "imc-sim-service"));
			}
			String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 7200);
			PermissionHelper.checkTempFilePermission(urls,"sim","sim_vatinvoice",
					ImcPermItemEnum.BTN_DOWNLOAD.getPermId());
			// The stream is closed after the cache has consumed it, and close errors are ignored.
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			formPlugin.getView().openUrl(urls);
		} else {
			downloadFile(formPlugin.getView(), ofdList, InvoiceUtils.isEtcInvoice(dObjects[0].getString("invoicetype")) ? "电子" : "纸质");
			DownLoadCenterHelper.addDownloadItem(ofdList.size(), "zip");
		}
		saveDownloadLable(dObjects);
	}


	public static void putAllEOfdMapData(List<Map<String, String>> ofdList, DynamicObject invoice, String fileType) {
		String fileUrl;
		// 判断fileType指定的发票文件是否已下载到本地文件服务器
		if (StringUtils.isNotBlank(fileType) && InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
				&& !FileType.XML.getFileExtension().equals(fileType)) {
			QFilter qFilter = new QFilter("invoiceno", "=", invoice.getString("invoiceno"))
					.and("filetype", "=", fileType.toLowerCase());
			DynamicObject invoiceFile = QueryServiceHelper.queryOne("sim_vatinvoice_file",
					"localfileurl", qFilter.toArray());
			if (invoiceFile != null) {
				String localFileUrl = invoiceFile.getString("localfileurl");
				// A non-blank localfileurl is used as is, so no remote query or save happens for
				// this invoice and type.
				if (StringUtils.isNotBlank(localFileUrl)) {
					LOG.info(String.format("发票号码[%s]文件类型[%s]从本地文件服务器下载文件", invoice.getString("invoiceno"), fileType));
					Map<String, String> ofdMap = putOfdMapData(ofdList, invoice);
					ofdMap.put("fileType", fileType);
					ofdMap.put("fileUrl", localFileUrl);
					return;
				}
			}
		}

		// Invoices that are not all-electronic always use fileurl, whatever type was requested.
		// The type becomes OFD or PDF according to the issuing device.
		if (!InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
			fileUrl = invoice.getString("fileurl");
			if (EquipmentConstant.isOfdDevice(invoice.getString("issuesource"))) {
				fileType = "OFD";
			} else {
				fileType = "PDF";
			}
		} else {
			// A missing PDF URL is fetched with queryUrl code 2 and saved on the invoice, so later
			// downloads reuse it.
			if ("PDF".equalsIgnoreCase(fileType)) {
				fileUrl = invoice.getString("pdffileurl");
				if (StringUtils.isBlank(fileUrl)) {
					fileUrl = queryUrl(invoice, 2);
					invoice.set("pdffileurl", fileUrl);
					SaveServiceHelper.update(invoice);
				}
			} else if ("OFD".equalsIgnoreCase(fileType)) {
				fileUrl = invoice.getString("fileurl");
				if (StringUtils.isBlank(fileUrl)) {
					// A missing OFD URL uses code 1, and ofdstatus is also set to "1" so the other
					// file-status checks treat it as generated.
					fileUrl = queryUrl(invoice, 1);
					invoice.set("fileurl", fileUrl);
					invoice.set("ofdstatus", "1");
					SaveServiceHelper.update(invoice);
				}
			} else {
				fileUrl = invoice.getString("xmlfileurl");
				if (StringUtils.isBlank(fileUrl)) {
					fileUrl = queryUrl(invoice, 3);
					invoice.set("xmlfileurl", fileUrl);
					SaveServiceHelper.update(invoice);
				}
				boolean isLocalSave = StringUtils.isNotEmpty(fileUrl) && !fileUrl.startsWith("http");
				fileType = isLocalSave ? "xml" : "zip";
			}
		}
		// putOfdMapData fills the default keys first, and fileType and fileUrl are then
		// overwritten with the values chosen above.
		Map<String, String> ofdMap = putOfdMapData(ofdList, invoice);
		ofdMap.put("fileType", fileType);
		ofdMap.put("fileUrl", fileUrl);
	}

    /**
     * 查询全电发票文件地址
     *
     * @param invoice 发票
     * @param fileType 文件类型：1 ofd，2 pdf，3 xml
     */
    public static String queryUrl(DynamicObject invoice, int fileType) {
        AllEleQueryUrlDTO queryUrlDto = new AllEleQueryUrlDTO();
        // The issue time is sent formatted as yyyy-MM-dd HH:mm:ss, and the order number is sent as
        // the serial number.
        Date issueTime = invoice.getDate("issuetime");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatStr = format.format(issueTime);
        queryUrlDto.setInvoiceDate(formatStr);
        queryUrlDto.setInvoiceNo(invoice.getString("invoiceno"));
        queryUrlDto.setRequest_path(AllEleInterfaceTypeEnum.DOWN_FILE.getRequestPath());
        queryUrlDto.setFileType(fileType);
        queryUrlDto.setFpdkType(4);
        queryUrlDto.setSerialNo(invoice.getString("orderno"));
        String specialType = invoice.getString("specialtype");
        String taxNo = invoice.getString("salertaxno");
        // A specialtype of "02" sends the request under the buyer's tax number instead of the
        // seller's.
        if ("02".equals(specialType)) {
            taxNo = invoice.getString("buyertaxno");
        }
        LOG.info("queryUrlRequest:" + JSONObject.toJSONString(queryUrlDto));
        AllEleResponseDTO<AllEleQueryUrlResponseDTO> response = AllEleServiceHelper.doPost(taxNo, queryUrlDto,
                AllEleQueryUrlResponseDTO.class);
        LOG.info("queryUrlResponse:" + JSONObject.toJSONString(response));
        // Only the success error code returns the URL, unchanged. Any other response throws,
        // naming the invoice number and the type text from fileType, for example code 2 → "pdf".
        if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
            AllEleQueryUrlResponseDTO data = (AllEleQueryUrlResponseDTO) response.getData();
            return data.getUrl();
        }
        throw new KDBizException(String.format(
                ResManager.loadKDString("发票：%1$s未查询到%2$s地址", "InvoiceQueryControl_9", "imc-sim-service")
                , invoice.getString("invoiceno"), fileType(fileType)));
    }

    /**
     * Turns the numeric code back into a name for messages: 2 → pdf, 1 → ofd, and any other value
     * → xml.
     */
    private static String fileType(int fileTypeIntValue) {
	    if (2 == fileTypeIntValue) {
	        return "pdf";
        }
	    if (1 == fileTypeIntValue) {
            return "ofd";
        }
	    return "xml";
    }

	/**
	 * 组装发票文件下载信息并加入列表
	 *
	 * @param ofdList
	 * @param invoiceDynamicObject
	 * @return 组装的文件信息
	 **/
	public static Map<String, String> putOfdMapData(List<Map<String, String>> ofdList,
													DynamicObject invoiceDynamicObject) {
		// Builds the download descriptor read by DownLoadCenterHelper. The file URL defaults to
		// fileurl even for PDF files, and callers may override it.
		Map<String, String> ofdMap = new HashMap<>(8);
		ofdMap.put("fileUrl", invoiceDynamicObject.getString("fileurl"));
		ofdMap.put("issueSource", invoiceDynamicObject.getString("issuesource"));
		ofdMap.put("fileOrderNo", invoiceDynamicObject.getString("orderno"));
		ofdMap.put("fileInvoiceNo", invoiceDynamicObject.getString("invoiceno"));
		// OFD is chosen when the issuing device produces OFD or the invoice is all-electronic;
		// every other invoice is PDF.
		if (EquipmentConstant.isOfdDevice(invoiceDynamicObject.getString("issuesource")) ||
				InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype"))) {
			ofdMap.put("fileType", "OFD");
		} else {
			ofdMap.put("fileType", "PDF");
		}
		ofdMap.put("pdffileurl", invoiceDynamicObject.getString("pdffileurl"));
		ofdMap.put("invoicetype", invoiceDynamicObject.getString("invoicetype"));
		ofdMap.put("orgid", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("orgid"))));
		ofdMap.put("buyername", invoiceDynamicObject.getString("buyername"));
		// setScale(2, 4) uses rounding mode 4, BigDecimal's ROUND_HALF_UP, so 12.345 becomes
		// "12.35" and 12.344 becomes "12.34".
		ofdMap.put("invoiceamount", invoiceDynamicObject.getBigDecimal("invoiceamount").setScale(2, 4).toPlainString());
		ofdMap.put("issuetime", DateUtils.format(invoiceDynamicObject.getDate("issuetime"), "yyyyMMddHHmmss"));
		// The map is appended to the caller's list and also returned, so callers can change keys
		// after it is added.
		ofdList.add(ofdMap);
		return ofdMap;
	}

	/**
	 * 打包下载多个发票文件，超过数量上限时转到下载中心
	 *
	 * @param view
	 * @param ofdUrls
	 * @param invoicetype
	 **/
	private static void downloadFile(IFormView view, List<Map<String, String>> ofdUrls, String invoicetype) {
		// The zip name is built from the localized "invoice download" text plus the electronic or
		// paper label, with a .zip extension.
		String fileName = DownLoadCenterHelper.generateFileName(String.format(
                ResManager.loadKDString("发票下载%s", "InvoiceQueryControl_10", "imc-sim-service"), invoicetype), ".zip");
		// The configured limit is parsed as an int. With a limit of 50, a list of 50 files is
		// zipped here and a list of 51 goes to the download center.
		if (ofdUrls.size() <= Integer
				.parseInt(ImcConfigUtil.getValue(CacheKeyEnum.BDM_DOWNLOAD_LIMIT_FILE_NUM))) {
			File zipFile = DownLoadCenterHelper.createZipFile(fileName, ofdUrls);
			if (zipFile == null) {
				throw new KDBizException(ResManager.loadKDString("下载失败", "InvoiceQueryControl_11", "imc-sim-service"));
			}
			try (InputStream in = new FileInputStream(zipFile)) {
				// This cache entry uses timeout argument 5000, while single-file downloads use
				// 7200.
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
				view.openUrl(url);
			} catch (Exception e) {
				LOG.error(e.getMessage(),e);
				throw new KDBizException(ResManager.loadKDString("下载失败", "InvoiceQueryControl_11", "imc-sim-service"));
			}finally {
				if (zipFile.exists()) {
					if (!zipFile.delete()) {
						LOG.error("删除临时文件失败");
					}
				}
			}
		} else {
			// Above the limit, a download-center record is saved with the file count, the files
			// are uploaded from their URLs, and a confirm view tells the user where to find them.
			DynamicObject obj = DownLoadCenterHelper.saveDownLoadCenter(view, fileName, ofdUrls.size(), new Date());
			DownLoadCenterHelper.uploadFileByUrls(obj, ofdUrls);
			DownLoadCenterHelper.showConfirmView(view);
		}
	}

	/**
	 * @param formPlugin
	 * @Description 发票超链接
	 */
	public static void handleHyperLinkClick(AbstractFormPlugin formPlugin) {

		BillList billList = formPlugin.getView().getControl("billlistap");
		// Only the current (clicked) row is used, not the whole selection.
		ListSelectedRow row = billList.getCurrentSelectedRowInfo();
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
		map.put("id", row.getPrimaryKeyValue());
		ViewUtil.openDialog(formPlugin, map, "sim_invoice_show", null);
	}


	/**
	 * @param invoiceDynamicObject
	 * @Description 发票预览
	 */
	public static void showInvoiceView(AbstractFormPlugin formPlugin, DynamicObject invoiceDynamicObject) {
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
		map.put("id", invoiceDynamicObject.getPkValue());
		ViewUtil.openDialog(formPlugin, map, "sim_invoice_show", null);
	}

	/**
	 * @param plugin
	 * @Description 发票打印
	 */
	public static void invPrint(AbstractListPlugin plugin, String printType) {

		BillList billList = plugin.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Only emptiness is checked; unlike reSend, there is no upper limit on the selection size.
		if (selectedRows.isEmpty()) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请选择要打印的发票", "InvoiceQueryControl_12", "imc-sim-service"));
			return;
		}
		DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
				billList.getEntityType());

		// 发票云权限校验
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.INVOICE_PRINT, objects);

		// 发票号码是否连续
		Set<String> invoiceType = new HashSet<>(objects.length);
		List<BigDecimal> noList = new ArrayList<>(objects.length);

		boolean isLackSkm = false;
		boolean isLackCheckCode = false;
		for (DynamicObject dObject : objects) {
            // Invoice numbers are parsed as BigDecimal for the continuity check, so a non-numeric
            // invoiceno throws NumberFormatException here.
            noList.add(new BigDecimal(dObject.getString("invoiceno")));
            invoiceType.add(dObject.getString("invoicetype"));

			if ("8".equals(dObject.getString("buyertype"))) {
				plugin.getView().showTipNotification(
						ResManager.loadKDString("通过excel导入的发票信息不允许进行发票打印操作", "InvoiceQueryControl_13", "imc-sim-service"));
				return;
			}
			if ("9".equals(dObject.getString("buyertype"))) {
				plugin.getView().showTipNotification(
						ResManager.loadKDString("所选数据包含进项下载数据不允许发票打印", "InvoiceQueryControl_14", "imc-sim-service"));
				return;
			}
            if ("10".equals(dObject.getString("buyertype"))) {
				plugin.getView().showTipNotification(
						ResManager.loadKDString("所选数据包含AWS同步数据不允许发票打印", "InvoiceQueryControl_15", "imc-sim-service"));
				return;
			}
			if(AllEleAuthHelper.isElePaper(dObject.getString("iselepaper"))){
				plugin.getView().showTipNotification(ResManager.loadKDString("不支持数电纸质发票打印，请在电子税局进行打印。",
						"InvoiceQueryControl_16", "imc-sim-service"));
				return;
			}
			String checkCode = dObject.getString("checkcode");
			// A blank check code matters only for paper normal invoices and only when printType is
			// "1". The loop breaks at the first such row.
			if(StringUtils.isBlank(checkCode)) {
				if(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(dObject.getString("invoicetype"))) {
					if ("1".equals(printType)) {
						isLackCheckCode = true;
						break;
					}
				}
			}
			String skm = dObject.getString("skm");
			// With printType "1", a blank skm on any row also breaks the loop. The rows after it
			// skip the buyertype checks, but the flag always leads to a return below.
			if(StringUtils.isBlank(skm)) {
				if ("1".equals(printType)) {
					isLackSkm = true;
					break;
				}
			}
		}
		if (isLackSkm) {
			// The list is rebuilt over every selected row, not only the rows before the break, so
			// the message names all invoices that lack a password area.
			List<String> noSKMList = Arrays.stream(objects).filter(o -> StringUtils.isBlank(o.getString("skm"))).map(i -> i.getString("invoiceno")).collect(Collectors.toList());
			if (noSKMList.size() > 0) {
				plugin.getView().showConfirm(ResManager.loadKDString("以下发票缺失密码区，不允许打印", "InvoiceQueryControl_17", "imc-sim-service")
						, String.join("、", noSKMList), MessageBoxOptions.OK, ConfirmTypes.Default, null);
				return;
			}
		}
		if (isLackCheckCode) {
			// Only paper normal invoices are listed, matching the rule that set the flag.
			List<String> noCheckCodeList = Arrays.stream(objects).filter(o -> StringUtils.isBlank(o.getString("checkcode")) && InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(o.getString("invoicetype"))).map(i -> i.getString("invoiceno")).collect(Collectors.toList());
			if(noCheckCodeList.size()>0) {
				plugin.getView().showConfirm(ResManager.loadKDString("以下普通纸质发票缺失校验码，不允许打印", "InvoiceQueryControl_18", "imc-sim-service")
						, String.join("、", noCheckCodeList), MessageBoxOptions.OK, ConfirmTypes.Default, null);
				return;
			}
		}
		// After sorting, the numbers are consecutive when first + (n − 1) equals the last. For
		// 1001, 1002, 1003: 1001 + 2 = 1003 passes. For 1001, 1003: 1001 + 1 = 1002 ≠ 1003 fails.
		Collections.sort(noList);
		if (noList.get(0).add(new BigDecimal(objects.length - 1)).compareTo(noList.get(objects.length - 1)) != 0) {
			plugin.getView().showTipNotification(ResManager.loadKDString("所选择的发票号码不是连续，请重新选择", "InvoiceQueryControl_19", "imc-sim-service"));
			return;
		}
		// The type set was filled for every row checked, so any mix of invoice types is rejected
		// here.
		if (invoiceType.size() > 1) {
			plugin.getView()
					.showTipNotification(ResManager.loadKDString("只能对同一发票种类进行打印操作，请重新选择", "InvoiceQueryControl_20", "imc-sim-service"));
			return;
		}
		// At this point the set holds exactly one type, and electronic invoices are refused
		// because only paper invoices print here.
		String type = invoiceType.iterator().next();
		if (InvoiceUtils.isEtcInvoice(type)) {
			plugin.getView()
					.showTipNotification(ResManager.loadKDString("只能对纸质发票进行打印操作，请重新选择", "InvoiceQueryControl_21", "imc-sim-service"));
			return;
		}

		Map<String, Object> map = new HashMap<>(4);
		map.put("keys", selectedRows.getPrimaryKeyValues());
		map.put("type", PrintTypeEnum.INVOICE_PRINT.getType());
		// printType "1" selects the template-print page and title; any other value uses the plain
		// paper-print page. The page id serves as both the form id and the callback id.
		map.put("pageId", "1".equals(printType)
				? "sim_labelape_print_select" : "sim_labelape_print");
		ViewUtil.openDialog(plugin,
				"1".equals(printType)
						? ResManager.loadKDString("套打发票", "InvoiceQueryControl_22", "imc-sim-service")
						: ResManager.loadKDString("纸票打印", "InvoiceQueryControl_23", "imc-sim-service"),
				map, (String) map.get("pageId"), (String) map.get("pageId"));
	}

	/**
	 * @param plugin
	 * @Description 清单打印
	 */
	public static void listPrint(AbstractListPlugin plugin, String printType) {

		BillList billList = plugin.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.isEmpty()) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请选择要打印清单的发票", "InvoiceQueryControl_24", "imc-sim-service"));
			return;
		}
		DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
				billList.getEntityType());

		CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.PRINT_LIST, objects);

		for (DynamicObject dObject : objects) {
			if ("8".equals(dObject.getString("buyertype"))) {
				plugin.getView().showTipNotification(
						ResManager.loadKDString("通过excel导入的发票信息不允许进行发票清单打印操作", "InvoiceQueryControl_25", "imc-sim-service"));
				return;
			}
			// Per the message, inventorymark "0" marks an invoice without a goods list, so it has
			// no list to print.
			if ("0".equals(dObject.getString("inventorymark"))) {
				plugin.getView().showTipNotification(
						ResManager.loadKDString("选择数据中存在非清单发票，请重新选择", "InvoiceQueryControl_26", "imc-sim-service"));
				return;
			}
			if ("8".equals(dObject.getString("buyertype"))) {
				plugin.getView().showTipNotification(
						ResManager.loadKDString("通过excel导入的发票信息不允许进行发票清单打印操作", "InvoiceQueryControl_25", "imc-sim-service"));
				return;
			}
			if (InvoiceUtils.isEtcInvoice(dObject.getString("invoicetype"))) {
				plugin.getView()
						.showTipNotification(ResManager.loadKDString("只能对纸质发票进行打印操作，请重新选择", "InvoiceQueryControl_21", "imc-sim-service"));
				return;
			}
			if ("9".equals(dObject.getString("buyertype"))) {
				plugin.getView()
						.showTipNotification(ResManager.loadKDString("所选数据包含进项下载数据不允许清单打印", "InvoiceQueryControl_27", "imc-sim-service"));
				return;
			}
            if ("10".equals(dObject.getString("buyertype"))) {
				plugin.getView()
						.showTipNotification(ResManager.loadKDString("所选数据包含AWS同步数据不允许清单打印", "InvoiceQueryControl_28", "imc-sim-service"));
				return;
			}
			if(AllEleAuthHelper.isElePaper(dObject.getString("iselepaper"))){
				plugin.getView().showTipNotification(ResManager.loadKDString("不支持数电纸质清单打印，请在电子税局进行打印。",
						"InvoiceQueryControl_29", "imc-sim-service"));
				return;
			}
		}
		// Opens the same print pages as invPrint, but with the list-print type so the dialog
		// prints lists instead of invoices.
		Map<String, Object> param = new HashMap<>(4);
		param.put("keys", selectedRows.getPrimaryKeyValues());
		param.put("type", PrintTypeEnum.QD_PRINT.getType());
		param.put("pageId", "1".equals(printType) ? "sim_labelape_print_select" : "sim_labelape_print");
		ViewUtil.openDialog(plugin, "1".equals(printType) ? ResManager.loadKDString("套打发票", "InvoiceQueryControl_22", "imc-sim-service") : ResManager.loadKDString("纸票打印", "InvoiceQueryControl_23", "imc-sim-service"), param,
				(String) param.get("pageId"), (String) param.get("pageId"));
	}

	/**
	 * @param plugin
	 * @Description 作废
	 */
	public static void listAbolish(AbstractListPlugin plugin) {
		Map<String, Object> customParams = new HashMap<>(4);
		BillList billList = plugin.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
				EntityMetadataCache.getDataEntityType("sim_vatinvoice"));

        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.INV_ABOLISH, objects);
        // 能选中的发票组织都是一样的
        TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(objects[0].get("orgid")));

		// Only invoices issued in the current calendar month can be voided. The check compares
		// yyyyMM strings, for example 202405 against each row's issue month.
		String strDate = DateUtils.format(new Date(), "yyyyMM");
		List<String> statusList = Arrays.asList(BillStatusEnum.NO_APPROVAL_REQUIRED.getCode(), BillStatusEnum.AUDIT_SUCCESS.getCode());
		// The first row fixes whether this batch is digital paper. Every later row must match it,
		// because the two kinds open different void dialogs below.
		Boolean isFirstElePaper = null;
		for (DynamicObject dObject : objects) {
			if ("8".equals(dObject.getString("buyertype"))) {
				plugin.getView().showTipNotification(ResManager.loadKDString("Excel导入的发票不允许被作废，请重新选择",
						"InvoiceQueryControl_30", "imc-sim-service"));
				return;
			}
			if(null == isFirstElePaper){
				isFirstElePaper = AllEleAuthHelper.isElePaper(dObject.getString("iselepaper"));
			}
			boolean isCurrentElePaper = AllEleAuthHelper.isElePaper(dObject.getString("iselepaper"));
			if(isFirstElePaper != isCurrentElePaper){
				plugin.getView().showTipNotification(ResManager.loadKDString("所选发票不能同时包含数电纸票和非数电纸票，请重新选择",
						"InvoiceQueryControl_31", "imc-sim-service"));
				return;
			}
			Date issuetime = dObject.getDate("issuetime");
			if (!strDate.equals(DateUtils.format(issuetime, "yyyyMM"))) {
				plugin.getView()
						.showTipNotification(ResManager.loadKDString("只有当月的发票才允许作废，请重新选择",
                                "InvoiceQueryControl_32", "imc-sim-service"));
                return;
            }
			// The rules are checked in order and the first failing row ends the method with a tip,
			// so the user sees one problem at a time.
			if (!INVOICE_STATUS_CAN_INVALID.contains(dObject.getString("invoicestatus"))) {
				plugin.getView().showTipNotification(
                        ResManager.loadKDString("只有发票状态为'正常'或者'作废中'的发票才允许作废，请重新选择",
                                "InvoiceQueryControl_33", "imc-sim-service"));
                return;
            }
            if (InvoiceUtils.isEtcInvoice(dObject.getString("invoicetype"))) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("只能对纸质发票进行作废操作，请重新选择", "InvoiceQueryControl_34", "imc-sim-service"));
				return;
			}
            if (!statusList.contains(dObject.getString("billstatus"))) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("仅可对“无需审批”、“已审核”状态的发票进行作废操作", "InvoiceQueryControl_35",
                                "imc-sim-service"));
                return;
            }
			if("9".equals(dObject.getString("buyertype"))){
				plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含进项下载数据不允许作废", "InvoiceQueryControl_36",
						"imc-sim-service"));
				return;
			}
			if("10".equals(dObject.getString("buyertype"))){
				plugin.getView().showTipNotification(ResManager.loadKDString("所选数据包含AWS同步数据不允许作废", "InvoiceQueryControl_37",
						"imc-sim-service"));
				return;
			}
			// Specialtype "02" looks up the device under the buyer's tax number, as in queryUrl.
			String sellerTaxNo = dObject.getString("salertaxno");
			if("02".equals(dObject.getString("specialtype"))){
				sellerTaxNo = dObject.getString("buyertaxno");
			}
			// 开票设备已禁用时不允许作废
            String jqbh = dObject.getString("jqbh");
			if (EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
				plugin.getView().showTipNotification(String.format(ResManager.loadKDString(
						"所选数据包含已经禁用的设备：%s，不允许作废", "InvoiceQueryControl_38", "imc-sim-service"), jqbh));
				return;
			}
			// A non-blank message from the receivables check means the invoice cannot be voided,
			// and that message is shown as is.
			String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(dObject, "");
			if (StringUtils.isNotBlank(errmsg)) {
				plugin.getView().showTipNotification(errmsg);
				return;
			}
			// EAS作废校验
			if(!EasBusinessHelper.billCanCancel(dObject)){
				plugin.getView().showTipNotification(String.format(
						ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s的原蓝票关联的单据信息已经关闭，无法作废。",
								"InvoiceQueryControl_40", "imc-sim-service"),
						dObject.getString("invoicecode"),
						dObject.getString("invoiceno")));
				return;
			}
		}
		// The returned JSON reports how many receivable bills the void would reverse. If there are
		// any, it is cached with the confirm callback cancelOrRedArInvoice instead of opening the
		// void dialog.
		JSONObject param = BotpHelper.cancelOrRedArInvoice(objects, CancelRedEum.CANCEL_INVOICE);
		Integer billPksSize = param.getInteger("billPksSize");
		if(billPksSize > 0){
			// The iselepaper flag is cached only for digital paper batches, so the confirm handler
			// can pick the matching dialog.
			if(isFirstElePaper){
				plugin.getPageCache().put("iselepaper", "iselepaper");
			}
			plugin.getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
			ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("开票申请单已确认应收，作废发票将冲销开票申请单所关联的财务应收单，是否继续？","InvoiceQueryControl_41", "imc-sim-service"), "cancelOrRedArInvoice");
		} else {
			customParams.put("keys", selectedRows.getPrimaryKeyValues());
			// Without linked receivables, the void dialog opens directly: the all-electronic
			// variant for digital paper, otherwise the standard one.
			if(isFirstElePaper){
				ViewUtil.openDialog(plugin, customParams, "sim_inv_prev_abolish_alle", "msg_inv_abolish");
			} else {
				ViewUtil.openDialog(plugin, customParams, "sim_inv_prev_abolish", "msg_inv_abolish");
			}
		}
	}

	/**
	 * Validates rows for a download or print action named by desc, which is also used in the
	 * messages. It throws on the first bad row and returns the kinds found: "0" for electronic and
	 * "1" for paper.
	 */
	public static Set<String> checkDownLoadData(DynamicObject[] objects, String desc) {
		// Electronic-print mode is on only when desc equals the localized text of the
		// electronic-print label.
		boolean isElecPrint = ResManager.loadKDString("电票打印", "InvoiceQueryControl_42", "imc-sim-service").equals(desc);
		Set<String> typeSet = Sets.newHashSetWithExpectedSize(4);
		for (DynamicObject obj : objects) {
			String invType = obj.getString("invoicetype");
			if (InvoiceUtils.isEtcInvoice(invType)) {
				typeSet.add("0");
			} else {
				typeSet.add("1");
			}
			String invoiceCode = obj.getString("invoicecode");
			String invoiceNo = obj.getString("invoiceno");
			// Every row needs an order number. Excel-imported (8), input-download (9) and
			// AWS-synced (10) buyertypes are also refused, per their messages.
			if (StringUtils.isBlank(obj.getString("orderno"))) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s的发票没有流水号不支持%3$s", "InvoiceQueryControl_43",
								"imc-sim-service"), invoiceCode, invoiceNo, desc));
			}
			String buyerType = obj.getString("buyertype");
			if ("8".equals(buyerType)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s为excel导入的发票，不支持%3$s", "InvoiceQueryControl_44",
								"imc-sim-service"), invoiceCode, invoiceNo, desc));
			}
			if ("9".equals(buyerType)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s为进项下载的发票，不支持%3$s", "InvoiceQueryControl_45",
								"imc-sim-service"), invoiceCode, invoiceNo, desc));
			}
            if ("10".equals(buyerType)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s为AWS同步的发票，不支持%3$s", "InvoiceQueryControl_46",
								"imc-sim-service"), invoiceCode, invoiceNo, desc));
            }
			// In electronic-print mode every row must be electronic, so a returned set can only be
			// {"0"}.
			if (isElecPrint && !InvoiceUtils.isEtcInvoice(obj.getString("invoicetype"))) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("发票代码：%1$s，发票号码：%2$s非电票不能电票打印", "InvoiceQueryControl_47",
								"imc-sim-service"), invoiceCode, invoiceNo));
			}
		}
		// Outside electronic-print mode, paper and electronic rows cannot be mixed. A set of {"0",
		// "1"} is rejected.
		if (!isElecPrint && typeSet.size() > 1) {
			throw new KDBizException(ResManager.loadKDString("所选择数据中包含了纸质发票和电子发票，请重新选择", "InvoiceQueryControl_48",
					"imc-sim-service"));
		}
		return typeSet;
	}

	/**
	 * @param plugin
	 * @Description 电票打印
	 */
	public static void elecPrint(AbstractListPlugin plugin) {

		BillList billList = plugin.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
				EntityMetadataCache.getDataEntityType("sim_vatinvoice"));

        // 发票打印菜单权限
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.INVOICE_PRINT, objects);
		// Validation errors are shown as a tip instead of being thrown to the caller.
		try {
			checkDownLoadData(objects, "电票打印");
		} catch (KDBizException e) {
			plugin.getView().showTipNotification(e.getMessage());
			return;
		}
		// First pass: every row with ofdstatus "0" from a non-OFD device is listed together in one
		// message, so the user can generate their files.
		String noPdfNo = Stream.of(objects).filter(
				dObject -> "0".equals(dObject.getString("ofdstatus"))
						&& !DeviceHelper.isOfdDevice(dObject.getString("issuesource")))
				.map(dObject -> dObject.getString("invoiceno")).collect(Collectors.joining("、"));
		if (StringUtils.isNotBlank(noPdfNo)) {
			plugin.getView()
					.showConfirm(
							ResManager.loadKDString("以下发票未生成版式文件，无法进行电票打印，点击发票号码可以生成对应版式文件",
									"InvoiceQueryControl_49", "imc-sim-service"),
							noPdfNo, MessageBoxOptions.OK, ConfirmTypes.Default, null);
			return;
		}

		// Rows are sorted by "code_no" as strings, which sets the page order of the merged PDF.
		// For the same code, "…_10" sorts before "…_9".
		List<DynamicObject> sortInvoice = Stream.of(objects).sorted(Comparator
				.comparing(object -> object.getString("invoicecode")
						+ "_" + object.getString("invoiceno")))
				.collect(Collectors.toList());

		List<Map<String, String>> ofdList = new ArrayList<>(objects.length);
		for (DynamicObject invoiceDynamicObject : sortInvoice) {
			String issueSource = invoiceDynamicObject.getString("issuesource");
			// Second pass: any status other than "1" on a non-OFD device stops the print,
			// including values other than "0".
			if (!"1".equals(invoiceDynamicObject.getString("ofdstatus")) &&
					!DeviceHelper.isOfdDevice(issueSource)) {
				plugin.getView().showErrorNotification(String.format(
						ResManager.loadKDString("发票号码%s还未生成PDF，请稍候下载", "InvoiceQueryControl_50", "imc-sim-service"),
						invoiceDynamicObject.getString("invoiceno")));
				return;
			}
			putOfdMapData(ofdList, invoiceDynamicObject);
		}

		FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<byte[]> list = new ArrayList<>(ofdList.size());
		for (Map<String, String> fileMap : ofdList) {
			// All-electronic invoices need a stored PDF URL. An http URL is read over HTTP and any
			// other path from the attachment file service; the stream is then read fully and
			// closed.
			if (InvoiceUtils.isAllEInvoice(fileMap.get("invoicetype"))) {
				String pdfFileUrl = fileMap.get("pdffileurl");
				if (StringUtils.isBlank(pdfFileUrl)) {
					plugin.getView().showErrorNotification(String.format(
							ResManager.loadKDString("发票号码%s还未生成PDF，请稍候下载", "InvoiceQueryControl_50", "imc-sim-service"),
							fileMap.get("fileInvoiceNo")));
					return;
				}
				InputStream inputStream = null;
				try {
					if (pdfFileUrl.startsWith("http")) {
						inputStream = DownLoadCenterHelper.getInputStream(pdfFileUrl);
					} else {
						inputStream = fileService.getInputStream(pdfFileUrl);
					}
					list.add(AllEleInvoiceFileHelper.inputStreamToByteArray(inputStream));
				} catch (Exception e) {
					plugin.getView().showErrorNotification(e.getMessage());
					return;
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (Exception ignored) {
					}
				}
				continue;
			}
			// Other invoices ask for their PDF by order number through the SimDownloadPdf request,
			// with a flag that asks for the PDF only.
			JSONArray jsonArray = DownLoadCenterHelper.getOrderNoJson(fileMap.get("fileOrderNo"));
			JSONObject json = (JSONObject) jsonArray.get(0);
			json.put("SimDownloadOnlyPdf", "SimDownloadOnlyPdf");
			MsgResponse msgResponse = RequestUtils.doRequest(UUID.next(), "SimDownloadPdf", jsonArray);
			if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
				String respData = msgResponse.getRespData();
				// A success response of "3" means a paper invoice with no PDF, and a blank
				// response means none was produced; both throw. Any other response is Base64 PDF
				// bytes.
				if("3".equals(respData)){
					throw new KDBizException(ResManager.loadKDString("下载失败： 纸质发票不存在PDF文件，依据税局规定，只有电子发票才有PDF板式文件", "InvoiceQueryControl_51", "imc-sim-service"));
				}
				if(StringUtils.isBlank(respData)){
					throw new KDBizException(String.format(
							ResManager.loadKDString("发票号码%s获取PDF文件失败，请确认是否生成pdf", "InvoiceQueryControl_52", "imc-sim-service"),
							fileMap.get("fileInvoiceNo")));
				}
                byte[] decodeOfdBytes = Base64.getDecoder().decode(respData);
				list.add(decodeOfdBytes);
			} else {
				plugin.getView().showErrorNotification(String.format(
						ResManager.loadKDString("发票号码%s获取PDF文件失败，请确认是否生成pdf", "InvoiceQueryControl_52", "imc-sim-service"),
						fileMap.get("fileInvoiceNo")));
				return;
			}
		}
        byte[] bytes;
		try {
			// The PDFs are merged in the sorted order. A merge failure is shown to the user and
			// logged.
			bytes = PrintServiceHelper.mergeMultiPdf(list);
		} catch (Exception e) {
			plugin.getView().showErrorNotification(ResManager.loadKDString("合并pdf失败，请检查pdf是否正常", "InvoiceQueryControl_53", "imc-sim-service"));
			LOG.error("合并pdf失败，请检查pdf是否正常", e);
			return;
		}
		// The file name depends only on the user name, so each print by the same user targets the
		// same path under elecInvoicePrint/.
		String pdfName = RequestContext.get().getUserName() + "_preview.pdf";
		String uploadUrl =FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("elecInvoicePrint/") + pdfName,pdfName,new ByteArrayInputStream(bytes));
		if (StringUtils.isBlank(uploadUrl)) {
			plugin.getView().showErrorNotification(ResManager.loadKDString("生成打印数据失败", "InvoiceQueryControl_54", "imc-sim-service"));
			return;
		}
		// The uploaded path is turned into a preview URL with getFileUrl before it is opened.
		plugin.getView().openUrl(getFileUrl(uploadUrl));
	}

	/**
	 * @param plugin
	 * @Description 重新触发回传发票云到业务系统
	 */
	public static void callback(AbstractListPlugin plugin) {

		BillList billList = plugin.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
				EntityMetadataCache.getDataEntityType("sim_vatinvoice"));

		// The notification appears once callBack returns, while the write-back it started may
		// still be running.
		InvoiceQueryControl.callBack(objects);
		plugin.getView().showSuccessNotification("已触发回调，请稍后查看回调结果。发票云》系统管理》发票回推日志", 4000);

	}

	public static void callBack(DynamicObject[] objects) {
		for (DynamicObject invoiceDynamicObject : objects) {
			String businessType = OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode();
			// Invoices whose systemsource is BILL_CENTER go to the bill-center callback service by
			// primary key. All others get a callback message tied to their system source.
			if ("BILL_CENTER".equals(invoiceDynamicObject.getString("systemsource"))) {
				LOG.info(String.format("开始回调账单中心，发票流水号是%s", invoiceDynamicObject.getString("orderno")));
				DispatchServiceHelper.invokeBizService("imc", "sim", "BillCenterCallBackServiceImpl", "callback", new Object[]{ invoiceDynamicObject.getPkValue() });
			} else {
                // 获取系统来源
                String systemSource = invoiceDynamicObject.getString("systemsource");
                // 系统来源为空,且开关设置过
                if (StringUtils.isBlank(systemSource) && "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO))) {
                    systemSource = RelationHelper.getSystemSourceFromBuyerDownloadRedInfo(invoiceDynamicObject);
                }
                CallbackHelperUtil.sendCallbackMessage(invoiceDynamicObject, systemSource, businessType);
            }
		}
		// After all callbacks have been sent, the write-back runs once on a pool thread that
		// carries the request context, one invoice after another. The caller does not wait for it.
		ThreadPools.executeOnceIncludeRequestContext("invoicequery_invoice_write_back", () -> {
			for (DynamicObject invoiceDynamicObject1 : objects) {
				IssuedInvoiceWriteBackHelper.writeBackIssueAmount2OriginBill(invoiceDynamicObject1);
			}
		});
	}

	/**
	 * 根据文件url获取预览地址
	 */
	public static String getFileUrl(String url) {
        // The default URL is the platform attachment preview URL plus the CSRF token of the
        // current session.
        String urlStr = UrlService.getAttachmentPreviewUrl(url) + "&kd_cs_ticket=" + SessionManager
				.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
		String previeInvoiceUrl = ImcConfigUtil.getValue("preview_invoice", "url");
		// A configured preview host replaces the default with its own /attachment/preview.do path,
		// keeping the token.
		if (StringUtils.isNotBlank(previeInvoiceUrl)) {
			urlStr = previeInvoiceUrl + "/attachment/preview.do?path=/" + url + "&kd_cs_ticket=" + SessionManager
					.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
		}
		try {
			// The file-server settings are read through reflection on a new
			// SystemParamServiceHelper instance.
			Method method = SystemParamServiceHelper.class.getMethod("loadPublicParametersFromCache", String.class);

			Map<String, Object> params = (Map<String, Object>) method.invoke(SystemParamServiceHelper.class.newInstance(),
					"bos_fileserverconfig");
			if (params != null) {
                String previewtype = (String) params.get("previewbuttongroup");
				// A non-blank previewbuttongroup other than "0" makes the URL resolve once more.
				// The URL is fetched with the session id as access token, and the "url" field of
				// the JSON reply is used.
				if (StringUtils.isNotBlank(previewtype) && !"0".equals(previewtype)) {
					String responseStr = HttpUtil
							.doGet(urlStr + "&access_token=" + RequestContext.get().getGlobalSessionId(), null, null,
									null);
                    JSONObject urlJson = JSONObject.parseObject(responseStr);
					urlStr = urlJson.getString("url");
				}
			}
		} catch (Throwable e) {
			LOG.error("获取预览地址失败" + e.getMessage(), e);
		}
		return urlStr;
	}

}
