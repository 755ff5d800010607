/*
 * Holds the string codes, cache keys, lock names and status values shared by the purchase and
 * sales invoice download flows, plus two helpers. getPageSizeFromConfig reads a size from the
 * rim_deduction configuration and falls back to the caller's default. getInvoiceTypeByAwsType
 * turns an external type code into an InputInvoiceTypeEnum code. The constants keep no state
 * between calls, and several groups reuse the same short values such as "1" to "4", so a value
 * only has meaning together with the group it came from.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * @description 进销项下载常量
 */
public class InvoiceDownloadConstant {

    /**
     * Logger used only by getPageSizeFromConfig, to record a configured value that does not parse.
     */
    private static final Log LOGGER = LogFactory.getLog(InvoiceDownloadConstant.class);
    /**
     * Set by a static call while the class initialises; the method only returns a literal, so the
     * value is fixed once the class is loaded.
     */
    public static final String SHOW_TIPS1 = getSHOW_TIPS1();

    private static String getSHOW_TIPS1() {
        return "当前组织没有配置对应的纳税人识别号或名称";
    }
    public static final String TAXPAYERNAME = "tax_name";
    public static final String TAXPAYERNO = "tax_no";

    public static final String DATA_TYPE_INPUT = "1"; // 进项增量
    public static final String DATA_TYPE_OUTPUT = "2"; // 销项增量
    public static final String DATA_TYPE_HEADER = "3"; // 进项头数据
    public static final String DATA_TYPE_INPUT_INCREMENT = "4"; // 进项增量 插件展示
    public static final String DATA_TYPE_OUTPUT_INCREMENT = "5"; // 销项增量 插件展示
    public static final String DATA_TYPE_INPUT_INIT = "6"; // 初始化
    public static final String DATA_TYPE_INPUT_DOWN_FILE = "7"; // 多文件下载
    public static final String DATA_TYPE_OUTPUT_DOWN_FILE = "8"; // 多文件下载销项

    /**
     * Same value "3" as DATA_TYPE_HEADER, so the two cannot be told apart by value.
     */
    public static final String DATA_TYPE_INPUTTABLE = "3";

    public static final String SYNC_STATUS_YES = "1";
    public static final String SYNC_STATUS_NO = "2"; // 发票待同步
    public static final String SYNC_STATUS_FAIL = "0"; // 发票同步失败

    /**
     * These head, lack, complete and file codes reuse "1" to "4" from the data type group above,
     * so a code string has to be read together with the field it came from.
     */
    public static final String DATA_TYPE_HEAD = "1"; // 头数据
    public static final String DATA_TYPE_LACK = "2"; // 增量头数据
    public static final String DATA_TYPE_COMPLETE = "3";// 全量头数据
    public static final String DATA_TYPE_FILE = "4";// 下载发票文件

    public static final String INVOICE_HEAD_CACHE_KEY = "invoice_head_down_cache"; // 不存比库
    public static final String INVOICE_FULL_CACHE_KEY = "invoice_full_down_cache"; // 全量 不管开始
    public static final String INVOICE_FULL_INIT_CACHE_KEY = "invoice_down_init_cache"; // 初始全量缓存
    public static final String INVOICE_INCREMENT_CACHE_KEY = "invoice_increment_down_cache"; // 增量缓存
    public static final String DOWN_BATCH_PREFIX = "DOWN";

    public static final String DOWN_TYPE_HEAD = "head";// 发票头下载批次类型
    public static final String DOWN_TYPE_TAXPERIOD = "taxperiod";// 分页发票下载批次类型
    public static final String DOWN_TYPE_INOUTPUT = "in_output";// 增量发票下载批次类型
    public static final String DOWN_TYPE_INPUT_INIT_APPLY = "input_init_apply";// 进项发票初始下载申请
    public static final String DOWN_TYPE_INPUT_INIT = "input_init_down";// 进项发票初始下载
    public static final String DOWN_TYPE_INVOICE_FILE_DOWN = "invoice_file_down";// 发票文件下载类型

    public static final String DEFAULT_DOWN_FREQUENCY = "5;10;15;20;26";// 默认的下载频率(分别对应单个纳税人,组织;配置的纳税人,组织;头数据,分页数据)

    public static final String DOWN_CHECK_CONFIG_KEY = "down_check_config_key";
    // 当前下载的baseModel组织key，纳税人plan账户级别进行缓存
    public static final String DOWN_CONFIG_ORG_TAXNO_KEY = "down_org_taxno_key";

    // 当前下载的文件组织key，纳税人plan账户级别进行缓存
    public static final String DOWN_FILE_TAXNO_KEY = "down_file_taxno_key";

    public static final String DOWN_INVOICE_LOCK = "rim.collectinvoicedata-";

    public static final String DOWN_LOGIN_LOCK = "e_down_login_"; // 登录缓存

    public static final String HANDLE_STATUS_SUCC = "1";// 认证成功
    public static final String HANDLE_STATUS_UNCHECK = "2";// 已提交未认证
    public static final String HANDLE_STATUS_OVERDUE = "3";// 认证过期
    public static final String HANDLE_STATUS_LESS_DEDUCT = "4"; // 认证、多抵
    public static final String HANDLE_STATUS_INOUT_DOWN = "5";// 待下载进销项
    public static final String HANDLE_STATUS_CHECK_FAIL = "6";
    public static final String HANDLE_STATUS_INVOICE_FILE_DOWN = "7";// 待下载发票文件

    // 政务系统处理状态
    public static final String GOV_STATUS_SUCC = "1";// 头数据入库成功
    public static final String GOV_STATUS_INOUT_UNFINISH = "2";// 进销项下载未完成
    public static final String GOV_STATUS_HEADER_SUCC = "3"; // 抬头入库成功
    public static final String GOV_STATUS_INOUT_FAIL = "5";// 进销项入库失败
    public static final String GOV_STATUS_INOUT_HANDLING = "6"; // 进销项申请中
    public static final String GOV_STATUS_INOUT_APPLY_FAIL = "7";// 申请失败
    public static final String GOV_STATUS_INOUT_DOWNLOAD = "8";
    public static final String GOV_STATUS_INOUT_NON_INVOICE = "9";// 当前时间段无发票

    /**
     * Groups three government statuses, "2", "3" and "8"; the success, failure, applying and
     * no-invoice statuses are not in it.
     */
    public static final String[] UPDATE_STATUS = new String[] {GOV_STATUS_INOUT_UNFINISH,
        GOV_STATUS_HEADER_SUCC, GOV_STATUS_INOUT_DOWNLOAD};

    /**
     * Returns the integer stored under configKey in the rim_deduction configuration, and otherwise
     * initPage. For example, " 200 " is trimmed and gives 200, while "abc" fails to parse, is
     * logged with the key and raw text, and initPage comes back unchanged. An empty value skips
     * parsing. No range check is made, so "0" or "-5" are returned as they are.
     */
    public static int getPageSizeFromConfig(int initPage, String configKey) {

        String sizeStr = RimConfigUtils.getConfig("rim_deduction", configKey);
        // 待认证下载大小
        if (StringUtils.isNotEmpty(sizeStr)) {
            // A parse failure is caught here and never reaches the caller; only the log shows it.
            try {
                initPage = Integer.parseInt(sizeStr.trim());
            } catch (NumberFormatException e) {
                LOGGER.error("进销项下载大小设置错误" + configKey + sizeStr, e);
            }
        }
        return initPage;
    }

    /**
     * Maps "85" and "86" straight to the special and ordinary paper codes, and hands every other
     * value, null included, to InputInvoiceTypeEnum.getInvoiceTypeByAwsType. The two literal
     * checks run first, so they win over whatever that method would give for the same codes.
     */
    public static long getInvoiceTypeByAwsType(String awsType) {
        // 返回财务影像定义的专普票
        if ("85".equals(awsType)) {
            return InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
        } else if ("86".equals(awsType)) {
            return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode();
        }
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
    }
}
