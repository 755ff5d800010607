/*
 * Opens the QR-code collection dialog after choosing and starting a push channel. The channel type
 * comes from a config row matched to the page's bill type: qrcode_type "2" selects weixin, and
 * anything else stays cloudhub. For cloudhub, an ERP web socket keyed by "fpzs" plus the page id
 * is started. Otherwise startAwsWebSocket builds or reuses a link key and source type, and a null
 * result aborts before the dialog opens. The page cache is shared state: "linkkey" holds the
 * external link key, and each started socket key maps to a flag so a socket starts at most once
 * per page.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class QrCodeOperateService extends FpzsOperateService {

	public QrCodeOperateService(AbstractFormPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void operate() {
		String pageId = this.plugin.getView().getPageId();
		Map<String, Object> custparam = FpzsMainService.getCustomParam(pageId);
		this.plugin.getPageCache().get("operate_type");
		String billType = (String)custparam.get("billType");
		String qrType = "cloudhub";
		if (!StringUtils.isEmpty(billType)) {
			QFilter fpzsConfigFilter = new QFilter("status", "=", '1')
					.and("rim_fpzs_config_entry.bill_number", "=", billType);
			// queryOne reads a single row whose status is 1 and whose config entry's bill number
			// equals billType; with no row, qrType stays cloudhub.
			DynamicObject fpzsConfig = QueryServiceHelper.queryOne("rim_fpzs_config", "qrcode_type",
					fpzsConfigFilter.toArray());
			if (fpzsConfig != null) {
				String qrcodeType = fpzsConfig.getString("qrcode_type");
				if ("2".equals(qrcodeType)) {
					qrType = "weixin";
				}
			}
		}

		String linkKey = null;
		RequestContext request = RequestContext.get();
		Long orgId = request.getOrgId();
		// The org id from the page's custom params replaces the request's org only when positive,
		// so zero keeps the logged-in org.
		long customOrgId = BigDecimalUtil.transDecimal(custparam.get("orgId")).longValue();
		if (customOrgId > 0L) {
			orgId = customOrgId;
		}
		String sourceType = "cloudhub";
		if ("cloudhub".equals(qrType)) {
			linkKey = "fpzs" + pageId;
			startErpWebSocket(linkKey);
		} else {
			// A null result means the org has no config, and an error notification has already
			// been shown, so the dialog is not opened.
			JSONObject socketResult = startAwsWebSocket(orgId);
			if (socketResult == null) {
				return;
			}
			sourceType = socketResult.getString("sourceType");
			linkKey = socketResult.getString("linkKey");
		}
		FormShowParameter param = new FormShowParameter();

		Map<String, Object> customParams = new HashMap<>(8);
		customParams.put("linkKey", linkKey);
		customParams.put("sourceType", sourceType);
		customParams.put("fpzsPageId", pageId);
		customParams.put("qrcodeType", qrType);
		customParams.put("orgId", orgId);
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_fpzs_qrcode");
		CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_fpzs_qrcode");
		param.setCloseCallBack(closeCallBack);
		plugin.getView().showForm(param);
	}

	/**
	 * On the first call for a page, a new UUID link key is made and the org's config is fetched.
	 * The key is cached, and socket parameters are signed and built. Env comes from the service
	 * base URL, defaulting to "test". The "rim_fpzs" config can override env and source type and
	 * supplies socket and API URLs. The source type "serverPolling" starts an ERP socket on the
	 * key plus "pc" instead of pushing data to the custom control. Later calls reuse the cached
	 * key and only recompute sourceType from config. Null is returned only when the org config is
	 * missing.
	 */
	public JSONObject startAwsWebSocket(Long orgId) {
		JSONObject result = new JSONObject();
		String sourceType = "socket";
		String linkKey = plugin.getPageCache().get("linkkey");
		RequestContext request = RequestContext.get();
		Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
		if (linkKey == null) {
			linkKey = UUID.randomUUID();
			AwsFpyService service = AwsFpyService.newInstance();
			JSONObject config = service.getAwsConfig(orgId);
			if (null == config) {
				plugin.getView().showErrorNotification("当前组织未配置发票云接口参数，请先配置发票云接口参数");
				return null;
			}
			// The key is cached only after the config check passes, so an org without config
			// leaves no key and the next call tries again.
			plugin.getPageCache().put("linkkey", linkKey);
			String timestamp = String.valueOf(System.currentTimeMillis());
			// The signature is the MD5 hex of client_id, client_secret and the millisecond
			// timestamp joined in that order; the same timestamp is sent alongside it.
			String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
			CustomControl control = (CustomControl) plugin.getControl("custom_socket");
			JSONObject map = new JSONObject();
			String env = getEnvByUrl(service.getBaseUrl());
			if (env != null) {
				map.put("env", env);
			} else {
				map.put("env", "test");
			}
			map.put("sourceType", "socket");

			if (fpzsConfig != null) {
				// A non-empty env from the rim_fpzs config overrides the one derived from the URL.
				env = fpzsConfig.get("env");
				if (StringUtils.isNotEmpty(env)) {
					map.put("env", env);
				}
				String type = fpzsConfig.get("type");
				if (StringUtils.isNotEmpty(type)) {
					sourceType = type;
					map.put("sourceType", type);
				}

				map.put("socketUrl", StringUtils.trimToEmpty(fpzsConfig.get("url")));
				map.put("apiUrl", StringUtils.trimToEmpty(fpzsConfig.get("api_url")));
			}

			if ("serverPolling".equals(sourceType)) {
				startErpWebSocket(linkKey + "pc");
			} else {
				map.put("operate", "open");
				map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
				map.put("eid", Long.parseLong(request.getUserId()));
				map.put("qrcodeType", "weixin");
				map.put("client_id", config.getString("client_id"));
				map.put("sign", sign);
				map.put("timestamp", timestamp);
				map.put("linkKey", linkKey);

				control.setData(map);
			}
		} else if (fpzsConfig != null) {
			// Keeps the returned sourceType consistent with the first call without re-sending
			// control data.
			String type = fpzsConfig.get("type");
			if (StringUtils.isNotEmpty(type)) {
				sourceType = type;
			}
		}

		result.put("sourceType", sourceType);
		result.put("linkKey", linkKey);
		return result;
	}

	/**
	 * URLs containing the first host name give "prod", and those containing either of the other
	 * two give "test". Null or any other URL gives null, which the caller replaces with "test".
	 * The match must start after position 0, which holds for full URLs that begin with a scheme.
	 */
	public String getEnvByUrl(String url) {
		if (url != null) {
			if (url.indexOf("api.invoice-service.example") > 0) {
				return "prod";
			}
			if (url.indexOf("api-dev.invoice-service.example") > 0 || url.indexOf("api-sit.invoice-service.example") > 0) {
				return "test";
			}
		}
		return null;
	}

	/**
	 * The cache flag is written only after the socket is started, so later calls with the same
	 * link key on this page skip starting it again.
	 */
	private void startErpWebSocket(String linkKey) {
		IPageCache pageCache = this.plugin.getPageCache();
		String flag = pageCache.get(linkKey);
		if (flag == null) {
			CustomControl control = (CustomControl) this.plugin.getControl("custom_socket");

			ScannerService.startWebScoket(control, linkKey);

			pageCache.put(linkKey, "1");
		}
	}

}
