/*
 * Opens the invoice folder list as a modal form, in personal or company mode depending on the list
 * type passed to the constructor. Personal mode sets a personal caption and an isPerson flag, and
 * passes rim_user from the page's custom params. Company mode passes orgId instead. The list type
 * always goes to the child form. The close callback is keyed by the child form id, and this
 * class's closedCallBack does nothing.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class InvoiceListOperateService extends FpzsOperateService {

	/**
	 * Only "operate_person_invoice" selects personal mode; any other value, including null, falls
	 * into company mode.
	 */
	private String listType;

	public InvoiceListOperateService(AbstractFormPlugin plugin,  String listType) {
		this.plugin = plugin;
		this.listType = listType;
	}

	@Override
	public void operate() {

		FormShowParameter param = new FormShowParameter();
		Map<String, Object> customParams = new HashMap<>(8);
		param.setCaption("企业票夹");
		Map<String, Object> map = FpzsMainService.getCustomParam(plugin);
		if ("operate_person_invoice".equals(listType)) {
			param.setCaption("个人票夹");
			Long rimUser = BigDecimalUtil.transDecimal(map.get("rim_user")).longValue();
			customParams.put("isPerson", "1");
			// The user id is forwarded only when positive, so a zero value leaves rim_user out of
			// the child form's params.
			if (rimUser > 0) {
				customParams.put("rim_user", rimUser);
			}
		}else {
			customParams.put("orgId",  map.get("orgId"));
		}
		customParams.put("listType", listType);
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_fpzs_company_invoice");
		CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_fpzs_company_invoice");
		param.setCloseCallBack(closeCallBack);
		plugin.getView().showForm(param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

	}

}
