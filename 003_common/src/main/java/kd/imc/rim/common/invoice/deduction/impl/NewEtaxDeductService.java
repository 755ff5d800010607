/*
 * Runs the e-tax side of input-invoice deduction for one organisation: login, tax-period query and
 * change, invoice download, invoice selection, deduction and drawback statistic tables,
 * full-invoice download and invoice file download. Login goes through the bdm business service
 * checkLogin. The two file operations post directly through AwsFpyService.postAppJson. Every other
 * remote call sets a request_path on a JSON body and sends it through allEPostAppJson, which wraps
 * the post in RimRetryPostUtil with the static COLLECT_ERRCODE set. Most methods write request
 * fields straight into the caller's JSON object, so a body passed in comes back altered, and
 * several operations return at once without any remote call when asyncFlag is "1".
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimRetryPostUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Extends DeductService; the inherited orgId is set by the constructor and then passed to every
 * allEPostAppJson and postAppJson call in this class.
 */
public class NewEtaxDeductService extends DeductService {

    private static Log LOGGER = LogFactory.getLog(NewEtaxDeductService.class);

    /** 已勾选同步 */
    private static final String SYNC_TYPE_03 = "03";
    /** 退税同步 */
    private static final String SYNC_TYPE_04 = "04";
    /** 退税勾选同步 */
    private static final String SYNC_TYPE_08 = "08";
    /** 退税已勾选同步 */
    private static final String SYNC_TYPE_09 = "09";
    /**
     * 需要重试的错误码
     */
    protected static final Set<String> COLLECT_ERRCODE = new HashSet<>(8);


    /**
     * Each construction adds the configured e-tax retry error codes to the static COLLECT_ERRCODE,
     * so all instances share one set. Adding the same codes again leaves it unchanged because it
     * is a HashSet, and nothing here ever removes a code.
     */
    public NewEtaxDeductService(Long orgId) {
        this.orgId = orgId;
        COLLECT_ERRCODE.addAll(DeductionUtils.getEtaxRetryErrcodes());
    }

    /**
     * Wraps the tax number in a fresh JSON object and delegates to login(JSONObject), with no
     * fpdkType and no login form.
     */
    @Override
    public JSONObject login(String taxNo) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return this.login(param);
    }

    /**
     * Login that can open the tax login form. It sends fpdkType "4" and returns the raw result
     * when login fails or when needOpenLoginPage finds no need for the page. Otherwise it opens
     * the page and rewrites the result to NEED_LOGIN, so the caller stops and waits for the form's
     * close callback.
     */
    @Override
    public JSONObject login(String taxNo, String operationKey, AbstractFormPlugin plugin) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("fpdkType", "4");
        JSONObject loginResult = this.login(param);
        if (!ResultContant.isSuccess(loginResult)) {
            return loginResult;
        }
        JSONObject data = loginResult.getJSONObject("data");
        if (!needOpenLoginPage(data)) {
            return loginResult;
        }
        data.put("taxNo", taxNo);
        // login(JSONObject) writes the resolved account back into param, so this reads the account
        // actually used, even when the caller gave none.
        data.put("account", param.getString("account"));
        // The action id is "loginAfter" plus the operation key; for example, key "gx" gives
        // "loginAftergx", which the plugin's close handler receives.
        showLoginPage(data, plugin, "loginAfter" + operationKey);
        // Only errcode and description are replaced; the data object, now carrying taxNo and
        // account, stays in the result.
        loginResult.put("errcode", ErrorType.NEED_LOGIN.getCode());
        loginResult.put("description", ErrorType.NEED_LOGIN.getName());
        return loginResult;

    }


    /**
     * Opens the bdm_tax_login form as a modal dialog and registers a CloseCallBack on the plugin
     * with actionId, so the plugin's close handling receives the outcome. Unlike
     * login(JSONObject), a missing account here throws MsgException instead of returning an error
     * object.
     */
    @Override
    public void showLoginPage(JSONObject param, AbstractFormPlugin plugin, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdm_tax_login");
        String taxNo = param.getString("taxNo");
        showParameter.setCustomParam("taxNo", taxNo);
        String allEaccount = param.getString("account");
        // The account comes from param first; it is looked up by tax number only when param has
        // none.
        if (StringUtils.isEmpty(allEaccount)) {
            AwsFpyService service = AwsFpyService.newInstance();
            allEaccount = service.getAllEaccount(taxNo);
            if (StringUtils.isEmpty(allEaccount)) {
                throw new MsgException(ErrorType.FAIL.getCode(), String.format("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", taxNo));
            }
        }

        String checkAuth = RimConfigUtils.getConfig("rim_deduction", "e_tax_check_auth");
        // A missing or empty config value falls back to "0", the same rule login(JSONObject) uses,
        // so the form and the direct login send the same checkAuth.
        checkAuth = Optional.ofNullable(checkAuth).filter(StringUtils::isNotEmpty).orElse("0");
        showParameter.setCustomParam("checkAuth", checkAuth);

        // operationType "2" matches the value login(JSONObject) sends to checkLogin.
        showParameter.setCustomParam("operationType", "2");

        // Both values come from the login result data handed over by login(String, String,
        // AbstractFormPlugin).
        showParameter.setCustomParam("loginWebUrls", param.getString("loginWebUrl"));
        showParameter.setCustomParam("longLinkName", param.getString("longLinkName"));
        showParameter.setCustomParam("account", allEaccount);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }


    /**
     * Deletes the cache entry keyed by DOWN_LOGIN_LOCK plus the tax number; login(JSONObject)
     * calls this only after a successful login.
     */
    @Override
    public void clearLoginState(String taxNo) {
        CacheHelper.remove(InvoiceDownloadConstant.DOWN_LOGIN_LOCK + taxNo);
    }

    /**
     * Validates the tax number, resolves the account, adds account, checkAuth and operationType to
     * param, then calls the bdm checkLogin service and parses its string reply into the result.
     */
    @Override
    public JSONObject login(JSONObject param) {
        if (param == null) {
            return ResultContant.createJSONObject("0103", "参数错误");
        }
        String taxNo = param.getString("taxNo");
        if (StringUtils.isEmpty(taxNo)) {
            return ResultContant.createJSONObject("0103", "税号不能为空");
        }

        // When CommonUtils supplies a unit-test result for "newtax_login", it is parsed and
        // returned at once. Account lookup, the remote login, skssq caching and clearLoginState
        // are all skipped.
        String unitTestResult = CommonUtils.getUnitTestResult("Aws-", "newtax_login");
        if (StringUtils.isNotEmpty(unitTestResult)) {
            return JSONObject.parseObject(unitTestResult);
        }

        String allEaccount = param.getString("account");
        if (StringUtils.isEmpty(allEaccount)) {
            AwsFpyService service = AwsFpyService.newInstance();
            allEaccount = service.getAllEaccount(taxNo);
        }
        if (StringUtils.isEmpty(allEaccount)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), String.format("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", taxNo));
        }

        // Written back into the caller's param, which login(String, String, AbstractFormPlugin)
        // relies on when it opens the form.
        param.put("account", allEaccount);
        String checkAuth = RimConfigUtils.getConfig("rim_deduction", "e_tax_check_auth");
        checkAuth = Optional.ofNullable(checkAuth).filter(StringUtils::isNotEmpty).orElse("0");
        param.put("checkAuth", checkAuth);
        param.put("operationType", "2");
        // The service replies with a JSON string; a blank reply becomes error 0204 below.
        String result = (String) DispatchServiceHelper.invokeBizService("imc", "bdm", "AllEInvoiceInputHelper", "checkLogin", new Object[] {param});
        LOGGER.info("登录结果:{},{}", taxNo, JSONObject.toJSONString(result));
        if (StringUtils.isBlank(result)) {
            return ResultContant.createJSONObject("0204", "登录失败");
        }
        JSONObject resultJson = JSONObject.parseObject(result);
        // A success with no data object is downgraded to FAIL with "返回数据为空". A non-empty skssq in
        // the data is cached per tax number through DeductionConstant.cacheSkssq.
        if (ResultContant.isSuccess(resultJson)) {
            JSONObject data = resultJson.getJSONObject("data");
            if (data != null) {
                if (StringUtils.isNotEmpty(data.getString("skssq"))) {
                    DeductionConstant.cacheSkssq(taxNo, data.getString("skssq"));
                }
            }else {
                resultJson.put("errcode", ErrorType.FAIL.getCode());
                resultJson.put("description", "返回数据为空");
            }
        }
        // Checked again after the downgrade above, so a success without data does not clear the
        // login state.
        if (ResultContant.isSuccess(resultJson)) {
            clearLoginState(taxNo);
        }
        return resultJson;
    }

    /**
     * Posts /fpdk/getSkssq for the tax number. It returns the platform result, or error 0202 when
     * the retried post yields null, but null itself when any exception is thrown, so callers must
     * handle null as well as error objects.
     */
    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        try {
            AwsFpyService service = AwsFpyService.newInstance();
            JSONObject param = new JSONObject();
            DeductionConstant.setUnittestFlag(param);
            param.put("request_path", "/fpdk/getSkssq");
            param.put("taxNo", taxNo);
            LOGGER.info("同步获取税期参数:{}", param);
            JSONObject resultJson = allEPostAppJson(service, this.orgId, taxNo, param);
            if (null == resultJson) {
                return ResultContant.createJSONObject("0202", "获取抵扣税期失败");
            }
            LOGGER.info("同步获取税期结果返回:{}-{}", taxNo, resultJson);
            return resultJson;
        } catch (Exception e) {
            LOGGER.error("同步获取税期失败:" + taxNo, e);
            return null;
        }
    }

    /**
     * Changes the deduction tax period. The caller's taxPeriod is moved to the Bghskssq field, and
     * taxPeriod is removed, before posting to /fpdk/taxPeriod. A blank taxPeriod reuses the
     * TAX_NO_NULL code with its own message.
     */
    @Override
    public JSONObject changeTaxperiod(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String taxPeriod = bodyJson.getString("taxPeriod");
        if (StringUtils.isBlank(taxPeriod)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), "变更后的所属期不能为空");
        }
        bodyJson.put("Bghskssq", taxPeriod);
        bodyJson.remove("taxPeriod");
        DeductionConstant.setUnittestFlag(bodyJson);
        bodyJson.put("request_path", "/fpdk/taxPeriod");
        AwsFpyService service = AwsFpyService.newInstance();

        JSONObject resultJson = allEPostAppJson(service, this.orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "变更税期失败");
        }
        if (ResultContant.isSuccess(resultJson)) {
            // The cache entry under "rim_skssq" plus the tax number is removed only on success; a
            // failed change leaves it in place.
            CacheHelper.remove("rim_skssq" + taxNo);
        }
        LOGGER.info("变更税期结果返回:{}-{}", taxNo, resultJson);
        return resultJson;

    }


    /**
     * Downloads invoices for a sync type. With asyncFlag "1" it returns only a batch number from
     * UUID.getBatchNoByTaxNo. With searchOpt.invoiceType set, it queries that one type; for sync
     * type 04 with a type that InputInvoiceTypeEnum allows for drawback, it also merges the 08
     * list. With no type, it queries all invoices, merges 08 for sync type 04, then queries
     * customs payment notes (type 21) and merges those too.
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        DeductionConstant.setUnittestFlag(bodyJson);
        JSONObject searchOpt = bodyJson.getJSONObject("searchOpt");
        if (searchOpt == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }

        String asyncFlag = bodyJson.getString("asyncFlag");
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        // Checked before filterByInvoiceDate is set, so the async path leaves searchOpt untouched.
        if ("1".equals(asyncFlag)) {
            return DeductionUtils.setBatchNo2Result(ResultContant.createSuccessJSONObject(), asyncFlag, batchNo);
        }
        searchOpt.put("filterByInvoiceDate", true);

        String invoiceType = searchOpt.getString("invoiceType");
        String syncType = bodyJson.getString("synctype");
        if (StringUtils.isNotEmpty(invoiceType)) {
            JSONObject result = queryInvoicesByType(bodyJson, invoiceType, syncType);
            // Only the main query's failure is returned. A failed drawback or customs query is
            // dropped by addExtInvoice, which merges successes only.
            if (!ResultContant.isSuccess(result)) {
                return result;
            }
            if (SYNC_TYPE_04.equals(syncType) && InputInvoiceTypeEnum.allowDrawbackType(invoiceType)) {
                // 退税同步时再查询退税勾选的发票
                JSONObject resultDrawback = queryInvoicesByType(bodyJson, invoiceType, SYNC_TYPE_08);
                // 退税勾选数据合并至退税数据
                addExtInvoice(result, resultDrawback);
            }
            return result;
        }

        //查询全部发票主流程
        JSONObject result = queryInvoicesByType(bodyJson, invoiceType, syncType);
        // For sync type 04 with no type, three posts are made: this one to /fpdk/queryInvoice, the
        // drawback one to /fpdk/tsgx/queryInvoices and the customs one to /fpdk/customBill/query.
        // Their data arrays end up in one list.
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        if (SYNC_TYPE_04.equals(syncType)) {
            // 退税同步时再查询退税勾选的发票
            JSONObject resultDrawback = queryInvoicesByType(bodyJson, invoiceType, SYNC_TYPE_08);
            // 退税勾选数据合并至退税数据
            addExtInvoice(result, resultDrawback);
        }
        // 查询海关缴款书
        invoiceType = "21";
        // This changes the caller's searchOpt: invoiceType becomes "21" and customDeclarationNo is
        // blanked, and both stay in bodyJson after return.
        searchOpt.put("invoiceType", invoiceType);
        searchOpt.put("customDeclarationNo", "");
        bodyJson.put("searchOpt", searchOpt);
        JSONObject resultHgjks = queryInvoicesByType(bodyJson, invoiceType, syncType);
        addExtInvoice(result, resultHgjks);

        return result;

    }

    /**
     * Appends extResult's data array onto result's data, creating the array when result has none.
     * Nothing changes when result is null or extResult is not a success. An empty or missing ext
     * array leaves the existing data as it was.
     */
    private void addExtInvoice(JSONObject result, JSONObject extResult) {
        if (result == null) {
            return;
        }
        if (ResultContant.isSuccess(extResult)) {
            JSONArray extData = extResult.getJSONArray("data");
            JSONArray data = result.getJSONArray("data");
            if (data == null) {
                data = new JSONArray();
            }
            if (!CollectionUtils.isEmpty(extData)) {
                data.addAll(extData);
            }
            result.put("data", data);
        }
    }

    /**
     * Runs one paged query for one invoice type and sync type and returns a result whose data
     * holds the invoices of every page fetched. The paging fields are reset first because
     * queryInvoices reuses bodyJson across calls, and it would otherwise carry the previous
     * query's serialNo and indices.
     */
    private JSONObject queryInvoicesByType(JSONObject bodyJson, String invoiceType, String syncType) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        DeductionConstant.setUnittestFlag(bodyJson);

        // Each request, including each further page, gets a new requestId.
        bodyJson.put("requestId", UUID.randomUUID());
        bodyJson.put("serialNo", "");
        bodyJson.put("dataFromIndex", 0);
        bodyJson.put("dataIndex", 0);
        bodyJson.put("clientType", "4");
        bodyJson.put("versionNo", "");
        bodyJson.put("continueFlag", Boolean.TRUE);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONArray invoices = new JSONArray();
        JSONObject resultJson = null;
        String requestPath = "/fpdk/queryInvoice";
        // Routing rules. Type 21 uses customBill/query, query/ygxCustomBill for 03, and returns an
        // empty success with no call for 08 or 09. Other types use queryInvoice by default,
        // ygxInvoices for 03, tsgx/queryInvoices for 08 and tsyt/ygxInvoices for 09; any other
        // sync type, such as 04, keeps the default.
        if ("21".equals(invoiceType)) {
            // 税局海关缴款书
            requestPath = "/fpdk/customBill/query";
            if (SYNC_TYPE_03.equals(syncType)) {
                // 查询已勾选海关缴款书
                requestPath = "/fpdk/query/ygxCustomBill";
            } else if (SYNC_TYPE_08.equals(syncType) || SYNC_TYPE_09.equals(syncType)) {
                // 海关缴款书不查询退税数据，返回空
                return ResultContant.createSuccessJSONObject(new JSONArray());
            }
        } else {
            if (SYNC_TYPE_03.equals(syncType)) {
                // 查询已勾选发票
                requestPath = "/fpdk/query/ygxInvoices";
            } else if (SYNC_TYPE_08.equals(syncType)) {
                // 查询退税勾选发票
                requestPath = "/fpdk/tsgx/queryInvoices";
            } else if (SYNC_TYPE_09.equals(syncType)) {
                // 查询退税已勾选发票
                requestPath = "/fpdk/tsyt/ygxInvoices";
            }
        }
        bodyJson.put("request_path", requestPath);

        // Fetches page by page. A failed or null page ends the loop. A successful page continues
        // only when endFlag is exactly the string "false"; a missing endFlag or any other value
        // stops. The next request carries serialNo, nextDataFromIndex and nextDataIndex from this
        // response.
        for (;;) {
            LOGGER.info("下载发票参数:{}", bodyJson);
            resultJson = allEPostAppJson(service, this.orgId, taxNo, bodyJson);
            if (!ResultContant.isSuccess(resultJson)) {
                // On failure the loop breaks with this error result, and invoices from earlier
                // pages are still put into its data below.
                if (resultJson == null) {
                    resultJson = ResultContant.createJSONObject("0202", "下载失败");
                }
                break;
            }

            JSONArray invoiceArray = resultJson.getJSONArray("data");
            invoices.addAll(invoiceArray);

            String endFlag = resultJson.getString("endFlag");
            if (!"false".equals(endFlag)) {
                break;
            }

            bodyJson.put("requestId", UUID.randomUUID());
            bodyJson.put("serialNo", resultJson.getString("serialNo"));
            bodyJson.put("dataFromIndex", resultJson.get("nextDataFromIndex"));
            bodyJson.put("dataIndex", resultJson.get("nextDataIndex"));

        }
        if (null == resultJson) {
            resultJson = ResultContant.createJSONObject("0202", "获取发票失败");
        }

        // For type 21, each entry's invoiceNo is overwritten with its customDeclarationNo.
        if ("21".equals(invoiceType) && !CollectionUtils.isEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                invoice.put("invoiceNo", invoice.get("customDeclarationNo"));
            }
        }

        // Filtering needs a non-empty list, sync type 03 or 09, and a non-empty type other than
        // 21. For example, with type "A", any entry whose invoiceType is not "A" is removed, and
        // so is an entry with no invoiceType.
        boolean isFilter = !CollectionUtils.isEmpty(invoices) && (SYNC_TYPE_03.equals(syncType) || SYNC_TYPE_09.equals(syncType))
                && StringUtils.isNotEmpty(invoiceType) && !"21".equals(invoiceType);
        if (isFilter) {
            invoices.removeIf(s -> {
                // Each element is serialised and parsed again so it can be read as a JSONObject,
                // whatever class it is stored as.
                JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(s));
                return !StringUtils.equals(invoiceType, invoice.getString("invoiceType"));
            });
        }

        resultJson.put("data", invoices);
        LOGGER.info("下载发票返回结果:{}-{}", taxNo, resultJson);

        LOGGER.info("下载发票返回结果:[{}]{},下载数量:{}", resultJson.get("errcode"), resultJson.get("description"), invoices.size());

        return resultJson;

    }


    /**
     * Queries the current deduction statistic table at /fpdk/dkgx/dqtjcx. allTjbb comes from
     * config all_tjbb and defaults to "1" only when the config is null, so an empty configured
     * value is sent as empty. The data's tjInfoArr is copied to tjxx, so readers of either key see
     * the same value.
     */
    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);
        bodyJson.put("request_path", "/fpdk/dkgx/dqtjcx");
        DeductionConstant.setUnittestFlag(bodyJson);

        String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
        String allTjbb = Optional.ofNullable(config).orElse("1");
        bodyJson.put("allTjbb", allTjbb);
        LOGGER.info("查询统计表参数:{}", bodyJson);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, this.orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "获取统计表失败");
        }
        JSONObject data = resultJson.getJSONObject("data");
        if (data != null) {
            data.put("tjxx", data.get("tjInfoArr"));
        }
        LOGGER.info("查询统计表返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Generates the statistic table through /fpdk/dkgx/scdktjbb. With asyncFlag "1" it returns a
     * success carrying only a batch number. Otherwise the remote result is returned with the same
     * kind of batch number attached by DeductionUtils.setBatchNo2Result.
     */
    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        if (ObjectUtils.isEmpty(bodyJson)){
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);
        bodyJson.put("request_path", "/fpdk/dkgx/scdktjbb");
        DeductionConstant.setUnittestFlag(bodyJson);

        String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
        String allTjbb = Optional.ofNullable(config).orElse("1");
        bodyJson.put("allTjbb", allTjbb);
        LOGGER.info("生成统计表参数:{}", bodyJson);
        // The batch number is derived from the tax number before the async check, so both paths
        // attach it the same way.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        String asyncFlag = bodyJson.getString("asyncFlag");
        if ("1".equals(asyncFlag)) {
            return DeductionUtils.setBatchNo2Result(ResultContant.createSuccessJSONObject(), asyncFlag, batchNo);
        }
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, this.orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "生成统计表失败,请重新查询统计表");
        }
        JSONObject data = resultJson.getJSONObject("data");
        if (data != null) {
            data.put("tjxx", data.get("tjInfoArr"));
        }
        LOGGER.info("生成统计表返回结果:{}-{}", taxNo, resultJson);

        return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
    }



    /**
     * Cancels the statistic table at /fpdk/dkgx/qxdktjbb. The async and batch-number handling is
     * the same as in createStatisticTable, but no allTjbb flag is sent.
     */
    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        if (ObjectUtils.isEmpty(bodyJson)){
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = bodyJson.getString("taxNo");
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);
        bodyJson.put("request_path", "/fpdk/dkgx/qxdktjbb");
        DeductionConstant.setUnittestFlag(bodyJson);

        LOGGER.info("取消统计表参数:{}", bodyJson);
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        String asyncFlag = bodyJson.getString("asyncFlag");
        if ("1".equals(asyncFlag)) {
            return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
        }
        AwsFpyService service = AwsFpyService.newInstance();
        resultJson = allEPostAppJson(service, this.orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "撤销统计表失败");
        }
        LOGGER.info("撤销统计表返回结果:{}-{}", taxNo, resultJson);

        return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
    }


    /**
     * Confirms the statistic table at /fpdk/dkgx/gxConfirm, with the same async and batch-number
     * handling as createStatisticTable.
     */
    @Override
    public JSONObject confirmStatisticTable(JSONObject paramJson) {

        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        if (StringUtils.isBlank(paramJson)){
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("request_path", "/fpdk/dkgx/gxConfirm");
        DeductionConstant.setUnittestFlag(paramJson);
        LOGGER.info("确认签名参数:{}", paramJson);
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        String asyncFlag = paramJson.getString("asyncFlag");
        if ("1".equals(asyncFlag)) {
            return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
        }
        AwsFpyService service = AwsFpyService.newInstance();
        resultJson = allEPostAppJson(service, this.orgId, taxNo, paramJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "确认统计表失败");
        }
        LOGGER.info("统计表确认签名返回结果{}-{}", taxNo, resultJson);

        return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
    }


    /**
     * Submits invoices for selection. It needs a non-null body, a tax number and an invoices
     * array. With asyncFlag "1" it returns a plain success with no batch number and no remote
     * call. The path depends on the deduction purpose, derived from deductibleMode by
     * DeductionConstant.getDeductionPurpose, and on billType.
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        if (null == bodyJson) {
            return ResultContant.createJSONObject("0201", "参数错误");
        }
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = bodyJson.getJSONArray("invoices");
        if (StringUtils.isBlank(invoices)) {
            return ResultContant.createJSONObject("0201", "参数错误");
        }

        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);
        DeductionConstant.setUnittestFlag(bodyJson);
        LOGGER.info("勾选发票请求参数:{}", bodyJson);
        String asyncFlag = bodyJson.getString("asyncFlag");
        if ("1".equals(asyncFlag)) {
            return ResultContant.createSuccessJSONObject();
        }
        AwsFpyService service = AwsFpyService.newInstance();
        String requestPath = "/fpdk/dkgx/gxInvoices";
        String deductibleMode = bodyJson.getString("deductibleMode");
        Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
        String authenticateFlag = deductionPurposePair.getLeft();
        String deductionPurpose = deductionPurposePair.getRight();
        // Purpose "2" uses bdkgx and "3" uses tsgx; any other value keeps dkgx.
        if ("2".equals(deductionPurpose)) {
            requestPath = "/fpdk/bdkgx/gxInvoices";
        } else if ("3".equals(deductionPurpose)) {
            requestPath = "/fpdk/tsgx/gxInvoices";
        }

        String billType = bodyJson.getString("billType");
        // billType "1" routes to the customs paths: customBill/dkgx, or customBill/bdkgx for
        // purpose "2". Purpose "3" is rejected with 0201 before any post. For example, billType
        // "1" with purpose "2" posts to /fpdk/customBill/bdkgx.
        if ("1".equals(billType)) {
            requestPath = "/fpdk/customBill/dkgx";
            if ("2".equals(deductionPurpose)) {
                requestPath = "/fpdk/customBill/bdkgx";
            } else if ("3".equals(deductionPurpose)) {
                return ResultContant.createJSONObject("0201", "RPA不支持海关缴款书退税勾选");
            }
        }

        // The left side of the pair is sent as an int. A null or non-numeric value makes
        // Integer.parseInt throw NumberFormatException here, after the path is chosen and before
        // the post.
        bodyJson.put("authenticateFlag", Integer.parseInt(authenticateFlag));
        bodyJson.put("request_path", requestPath);

        JSONObject resultJson = allEPostAppJson(service, this.orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "勾选发票失败");
        }
        LOGGER.info("勾选发票返回结果:{}-{}", taxNo, resultJson);
        if ("91300".equals(resultJson.getString("errcode"))) {
            // 错误码91300时不返回data
            resultJson.remove("data");
        }

        // Because data was removed for 91300 above, this step finds nothing to fix in that case.
        // Otherwise, empty invoiceNo values in the customs success and fail lists are filled in.
        if ("1".equals(billType)) {
            JSONObject data = resultJson.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                handleInvoiceNo(data.getJSONArray("success"));
                handleInvoiceNo(data.getJSONArray("fail"));
            }
        }

        return resultJson;
    }

    /**
     * Fills an empty invoiceNo from customDeclarationNo, in place. Null or empty lists and null
     * entries are skipped, and a non-empty invoiceNo is kept.
     */
    private void handleInvoiceNo(JSONArray invoices) {
        if (!CollectionUtils.isEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                if (invoice != null) {
                    String invoiceNo = invoice.getString("invoiceNo");
                    if (StringUtils.isEmpty(invoiceNo)) {
                        invoice.put("invoiceNo", invoice.getString("customDeclarationNo"));
                    }
                }
            }
        }
    }

    /**
     * Uses sync type 03, the already-selected list, as the default.
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType) {
        return queryHistoryStatistics(taxNo, taxPeriod, invoiceType, SYNC_TYPE_03);
    }

    /**
     * Builds a queryInvoices body for a past period. synccondition carries the period as given,
     * while searchOpt.taxPeriod is reformatted from yyyy-MM to yyyyMM through DateUtils.
     * currentOrgId 0 and jksbz 1 are fixed. With a blank invoiceType, queryInvoices also merges
     * customs notes into the result.
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod,  String invoiceType, String synctype) {
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taxNo", taxNo);
        bodyJson.put("synccondition", taxPeriod);
        bodyJson.put("currentOrgId", 0);
        bodyJson.put("jksbz", 1);
        bodyJson.put("synctype", synctype);
        JSONObject searchOpt = new JSONObject();
        Date startTime = DateUtils.stringToDate(taxPeriod, "yyyy-MM");
        searchOpt.put("invoiceType", invoiceType);
        searchOpt.put("taxPeriod", DateUtils.format(startTime, "yyyyMM"));
        bodyJson.put("searchOpt", searchOpt);

        return this.queryInvoices(bodyJson);
    }

    /**
     * When queryStatistics is set, the history statistic table is fetched first, and its failure
     * is returned before any invoices are queried. The invoice list then comes from the
     * two-argument overload. When both succeed, the table's tjxx, or its tjInfoArr when tjxx is
     * empty or missing, is put on the invoice result under both tjxx and tjInfoArr, together with
     * tjInfo.
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod,boolean queryStatistics) {
        JSONObject resultJson = null;
        if (queryStatistics) {
            resultJson = queryHistoryStatisticsTable(taxNo, taxPeriod);
            if (!ResultContant.isSuccess(resultJson)) {
                return resultJson;
            }
        }
        JSONObject invoiceResult = this.queryHistoryStatistics(taxNo, taxPeriod);
        if (!ResultContant.isSuccess(invoiceResult)) {
            return invoiceResult;
        }
        // resultJson is non-null here only when queryStatistics was true.
        if (resultJson != null && invoiceResult != null) {
            JSONObject data = resultJson.getJSONObject("data");
            JSONArray statistics = data.getJSONArray("tjxx");
            if (CollectionUtils.isEmpty(statistics)) {
                statistics = data.getJSONArray("tjInfoArr");
            }
            invoiceResult.put("tjxx", statistics);
            invoiceResult.put("tjInfoArr", statistics);
            invoiceResult.put("tjInfo", data.get("tjInfo"));
        }
        return invoiceResult;
    }

    /**
     * Queries a past period's statistic table at /fpdk/dkgx/wqtjcx. Dashes are removed from the
     * period, turning yyyy-MM into yyyyMM, and allTjbb defaults to "1" when its config is null.
     * taxPeriod must be non-null for the replace call.
     */
    @Override
    public JSONObject queryHistoryStatisticsTable(String taxNo, String taxPeriod) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("request_path", "/fpdk/dkgx/wqtjcx");
        param.put("taxPeriod", taxPeriod.replace("-", ""));
        // 是否查询全部统计表，未配置时默认为1
        String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
        String allTjbb = Optional.ofNullable(config).orElse("1");
        param.put("allTjbb", allTjbb);

        LOGGER.info("查询历史统计表参数{}", param);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, this.orgId, taxNo, param);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "查询历史统计表失败");
        }
        LOGGER.info("查询历史统计表返回结果{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Downloads the full invoice list at /fpdk/queryFullInvoices, optionally in several smaller
     * date windows. Cutting is on only when config newetax_cut_flag is exactly "1". A range of at
     * least maxDays (config newetax_cut_days, default 20) is then split by DateUtils.cutTimeRange
     * using cutNum (config newetax_cut_num, default 3).
     */
    @Override
    public JSONObject downFullInvoice(JSONObject bodyParam) {
        String taxNo = bodyParam.getString("taxNo");
        if (StringUtils.isBlank(taxNo))
        {
            return ResultContant.createJSONObject("0201", "请确认当前企业税号软证书配置是否正确");
        }
        // 是否对全电全量发票查询区间进行切割
        boolean isCut = "1".equals(RimConfigUtils.getConfig("rim_deduction", "newetax_cut_flag"));
        AwsFpyService service = AwsFpyService.newInstance();
        bodyParam.put("request_path", "/fpdk/queryFullInvoices");
        bodyParam.put("requestId", UUID.randomUUID());
        JSONObject searchOpt = bodyParam.getJSONObject("searchOpt");
        if (ObjectUtils.isEmpty(searchOpt))
        {
            return ResultContant.createJSONObject("0201", "查询参数不能为空");
        }
        Date startDate = searchOpt.getDate("startTime");
        Date endDate = searchOpt.getDate("endTime");

        int maxDays = InvoiceDownloadConstant.getPageSizeFromConfig(20, "newetax_cut_days");
        int cutNum = InvoiceDownloadConstant.getPageSizeFromConfig(3, "newetax_cut_num");
        // cutNum never exceeds maxDays; for example, a configured 30 with maxDays 20 becomes 20.
        if (cutNum > maxDays) {
            cutNum = maxDays;
        }
        JSONObject resultJson = null;
        long between = DateUtils.daysBetween(endDate, startDate);
        // A single request covers the whole range when cutting is off or the day count is below
        // maxDays; with the defaults, a 10-day span is sent in one request.
        if (!isCut || between < maxDays){
            resultJson = allEPostAppJson(service, this.orgId, taxNo, bodyParam);
            LOGGER.info("新电子平台全量发票下载结果返回:{}-{}", taxNo, resultJson);
        }else{
            JSONArray invoices = new JSONArray();
            Map<Date, Date> ranges = DateUtils.cutTimeRange(startDate, endDate, cutNum);
            // Each window gets a new requestId and writes its own start and end into the caller's
            // searchOpt; the loop stops at the first failed window.
            for (Map.Entry<Date, Date> range : ranges.entrySet()) {
                bodyParam.put("requestId", UUID.randomUUID());
                searchOpt.put("startTime",DateUtils.format(range.getKey()));
                searchOpt.put("endTime",DateUtils.format(range.getValue()));
                bodyParam.put("searchOpt", searchOpt);
                resultJson = allEPostAppJson(service, this.orgId, taxNo, bodyParam);
                LOGGER.info("新电子平台全量发票下载结果返回:{}-{}", taxNo, resultJson);
                if (!ResultContant.isSuccess(resultJson)) {
                    break;
                }
                JSONArray invoiceArray = resultJson.getJSONArray("data");
                invoices.addAll(invoiceArray);
            }
            // The last response, whether success or failed window, is returned with its data
            // replaced by the invoices gathered so far. If no ranges came back, no request runs
            // and resultJson stays null, which gives 0202 below.
            if (resultJson != null) {
                resultJson.put("data", invoices);
            }
        }

        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "获取全量发票失败");
        }
        return resultJson;
    }

    /**
     * Queries the drawback statistic table at /fpdk/tsgx/querytsytb with isComfirm "2". taxPeriod
     * is set from the current date as yyyyMM, replacing any period already in paramJson.
     */
    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("isComfirm", "2");
        paramJson.put("request_path", "/fpdk/tsgx/querytsytb");
        paramJson.put("taxPeriod", DateUtils.format(new Date(), "yyyyMM"));
        DeductionConstant.setUnittestFlag(paramJson);
        LOGGER.info("查询退税统计表参数:{}", paramJson);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, this.orgId, taxNo, paramJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "获取退税统计表失败");
        }
        LOGGER.info("查询退税统计表返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Confirms the drawback statistic table at /fpdk/tsgx/tsytComfirm. Apart from requestId,
     * request_path and the unit-test flag, paramJson is sent as given.
     */
    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("request_path", "/fpdk/tsgx/tsytComfirm");
        DeductionConstant.setUnittestFlag(paramJson);
        LOGGER.info("确认退税统计表参数:{}", paramJson);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, this.orgId, taxNo, paramJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "确认退税统计表失败");
        }
        LOGGER.info("确认退税统计表返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Applies for invoice file download. It posts directly through service.postAppJson with key
     * new_fpdk_inputDownloadFileApply, so it bypasses the allEPostAppJson retry wrapper. The body
     * is only the serialised invoices array, while the tax number, a fresh reqid and the looked-up
     * account travel as separate params, and a missing account returns FAIL.
     */
    @Override
    public JSONObject applyInvoiceFile(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (StringUtils.isBlank(invoices)) {
            return ResultContant.createJSONObject("0201", "参数错误");
        }
        LOGGER.info("文件下载申请参数:{}", paramJson);
        // 通用参数配置
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        AwsFpyService service = AwsFpyService.newInstance();
        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), String.format("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", taxNo));
        }
        params.put("account", allEaccount);
        JSONObject resultJson = service.postAppJson("new_fpdk_inputDownloadFileApply", orgId, JSON.toJSONString(invoices), params);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "文件下载申请失败");
        }
        LOGGER.info("申请文件下载返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Fetches the files of an earlier application named by batchNo through
     * new_fpdk_inputDownloadFileQuery. The whole paramJson is the body; params carry only the tax
     * number and a new reqid. There is no account lookup and no retry wrapper.
     */
    @Override
    public JSONObject downInvoiceFile(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)){
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String batchNo = paramJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)){
            // A blank batch number reuses the TAX_NO_NULL code with its own message.
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), "批次号不能为空");
        }
        LOGGER.info("文件下载参数:{}", paramJson);
        // 通用参数配置
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = service.postAppJson("new_fpdk_inputDownloadFileQuery", orgId, paramJson, params);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "文件下载失败");
        }
        LOGGER.info("文件下载返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * The shared remote call for most operations. It hands service.allEPostAppJson to
     * RimRetryPostUtil.retryPost with COLLECT_ERRCODE, a retry count from config all_e_retry_times
     * (default 5) and a sleep value from all_e_sleep_times (default 3000). Both values are read on
     * every call. The orgId parameter shadows the field, and callers pass this.orgId.
     */
    public JSONObject allEPostAppJson(AwsFpyService service, Long orgId, String taxNo, JSONObject bodyJson){

        int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(5, "all_e_retry_times");
        int  sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");
        return RimRetryPostUtil.retryPost(() -> service.allEPostAppJson(orgId, taxNo, bodyJson), COLLECT_ERRCODE,
                retryTime, sleepTime);
    }
}
