/*
 * Turns invoice JSON into Invoice entity objects and into check parameters by reflection. convert
 * goes through every instance field of the chosen class, ancestors first. For each field it picks
 * a value by trying the keys of the requested annotation and then the field name, casts it with
 * fastjson's TypeUtils and sets it. The items field instead reads itemsKey and has its element
 * keys renamed through ITEM_FIELDS. getInvoiceCheckPart reuses the same key lists, always taken
 * from OrdinaryInvoice with the check annotation, to fill a CheckParam.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.type.ElectricInvoice;
import kd.imc.rim.common.invoice.model.type.OrdinaryInvoice;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 报文=>发票实体转换。
 * 识别报文：发票JSON数组，每张含 invoiceType（InputInvoiceTypeEnum 编码）、@RecognitionConvert 所列的OCR键（code、number、date、total…）
 * 或数电xml键（TotalAmWithoutTax、SellerIdNum…），明细在 itemsKey 下；数电票（ELECTRIC_ORDINARY/SPECIAL）转 ElectricInvoice，其余转 OrdinaryInvoice。
 * 查验报文：@CheckConvert 所列的键（fpdm、fphm、kprq、jshj、je、jym…）或实体字段名。
 */
public class ConvertFieldUtil {

    /**
     * Name of the entity field that holds the invoice lines. It is the only field that reads
     * itemsKey instead of its annotation keys.
     */
    private static final String ITEMS = "items";

    /** 数电xml的明细元素 => 发票池的明细字段 */
    private static final Map<String, String> ITEM_FIELDS = Map.of("ItemName", "goodsName", "SpecMod", "specModel",
            "MeaUnits", "unit", "Quantity", "quantity", "UnPrice", "unitPrice", "Amount", "detailAmount",
            "TaxRate", "taxRate", "ComTaxAm", "taxAmount");

    /**
     * 识别结果转实体，按顺序加入 entityList
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void convertRecognitionEntity(List entityList, JSONArray invoices, String itemsKey) {
        // Produces one entity per JSON element, in input order. A reflection failure on any
        // element throws and stops the loop, but entities added before it remain in entityList.
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            entityList.add(convert(invoice, getEntityClass(invoice), RecognitionConvert.class, itemsKey));
        }
    }

    /**
     * 查验返回的发票信息转实体
     */
    public static Invoice convertCheckEntity(JSONObject invoice, String itemsKey) {
        return convert(invoice, getEntityClass(invoice), CheckConvert.class, itemsKey);
    }

    /**
     * 实体类（含父类）中 @NullValidate 字段在 invoice 中均有非空值时为 true
     */
    public static boolean checkNullValidate(JSONObject invoice, Class<?> entityClass) {
        // Looks only at keys equal to field names, not at annotation aliases. Values made only of
        // whitespace count as missing.
        for (Field field : getFields(entityClass)) {
            if (field.isAnnotationPresent(NullValidate.class) && isEmpty(invoice.get(field.getName()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 由请求JSON组装查验参数，无内容时返回 null
     */
    public static CheckParam getInvoiceCheckPart(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return getInvoiceCheckPart(JSON.parseObject(json));
    }

    /**
     * 组装查验参数：各值按 OrdinaryInvoice/Invoice 对应字段的 @CheckConvert 键或字段名取得。
     * 缺发票号码、开票日期，或金额、价税合计、校验码都没有时返回 null
     */
    public static CheckParam getInvoiceCheckPart(JSONObject invoice) {
        if (invoice == null) {
            return null;
        }
        CheckParam checkParam = new CheckParam();
        checkParam.setInvoiceCode(TypeUtils.castToString(getCheckValue(invoice, "invoiceCode")));
        checkParam.setInvoiceNo(TypeUtils.castToString(getCheckValue(invoice, "invoiceNo")));
        Date invoiceDate = TypeUtils.castToDate(getCheckValue(invoice, "invoiceDate"));
        if (invoiceDate != null) {
            // Only the date part is kept, as text in the DateUtils.YYYY_MM_DD pattern. A missing
            // date leaves invoiceDate null, which makes the check below return null.
            checkParam.setInvoiceDate(new SimpleDateFormat(DateUtils.YYYY_MM_DD).format(invoiceDate));
        }
        checkParam.setInvoiceAmount(TypeUtils.castToBigDecimal(getCheckValue(invoice, "invoiceAmount")));
        checkParam.setTotalAmount(TypeUtils.castToBigDecimal(getCheckValue(invoice, "totalAmount")));
        checkParam.setCheckCode(TypeUtils.castToString(getCheckValue(invoice, "checkCode")));
        checkParam.setInvoiceType(TypeUtils.castToLong(getCheckValue(invoice, "invoiceType")));
        // Example: invoice number and date present but amount, total and check code all empty
        // gives null. Any one of those three is enough to pass. The invoice code may be empty.
        if (StringUtils.isEmpty(checkParam.getInvoiceNo()) || checkParam.getInvoiceDate() == null
                || (checkParam.getInvoiceAmount() == null && checkParam.getTotalAmount() == null
                && StringUtils.isEmpty(checkParam.getCheckCode()))) {
            return null;
        }
        return checkParam;
    }

    private static Class<? extends Invoice> getEntityClass(JSONObject invoice) {
        Long invoiceType = TypeUtils.castToLong(invoice.get("invoiceType"));
        // A missing invoiceType gives null, which equals neither code, so it maps to
        // OrdinaryInvoice.
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            return ElectricInvoice.class;
        }
        return OrdinaryInvoice.class;
    }

    /**
     * 字段取值顺序：注解所列键，再字段名；明细字段 items 取 itemsKey，明细的键转为发票池的明细字段；开票日期只取日
     */
    private static <T extends Invoice> T convert(JSONObject invoice, Class<T> entityClass,
                                                 Class<? extends Annotation> convertType, String itemsKey) {
        try {
            // The entity class needs an accessible no-argument constructor; any reflective error
            // is wrapped in IllegalStateException.
            T entity = entityClass.getDeclaredConstructor().newInstance();
            for (Field field : getFields(entityClass)) {
                // For items, annotations and the field name are ignored and only itemsKey is read.
                String[] keys = ITEMS.equals(field.getName()) ? new String[]{itemsKey} : getKeys(field, convertType);
                Object value = getValue(invoice, keys);
                // Only a JSON array has its keys renamed; any other items value is cast as it is.
                if (value instanceof JSONArray && ITEMS.equals(field.getName())) {
                    value = poolItems((JSONArray) value);
                }
                // Fields with no non-empty value keep whatever the constructor gave them.
                if (value != null) {
                    field.setAccessible(true);
                    Object fieldValue = TypeUtils.cast(value, field.getType(), ParserConfig.getGlobalInstance());
                    // invoiceDate is cut to the start of its day, which requires the field's type
                    // to be Date.
                    field.set(entity, "invoiceDate".equals(field.getName()) ? DateUtils.getDayStart((Date) fieldValue) : fieldValue);
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray poolItems(JSONArray items) {
        JSONArray poolItems = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = new JSONObject();
            // Keys missing from ITEM_FIELDS pass through unchanged. Example: {Amount:1, note:2}
            // becomes {detailAmount:1, note:2}.
            items.getJSONObject(i).forEach((key, v) -> item.put(ITEM_FIELDS.getOrDefault(key, key), v));
            poolItems.add(item);
        }
        return poolItems;
    }

    private static Object getCheckValue(JSONObject invoice, String fieldName) {
        // Searches by name on every call and returns null when neither OrdinaryInvoice nor its
        // ancestors has such a field.
        for (Field field : getFields(OrdinaryInvoice.class)) {
            if (field.getName().equals(fieldName)) {
                return getValue(invoice, getKeys(field, CheckConvert.class));
            }
        }
        return null;
    }

    /**
     * Uses keys from the requested annotation only, with the field name added last. Example: keys
     * {"a","b"} on field x give {"a","b","x"}, and a field with no annotation gives {"x"}.
     */
    private static String[] getKeys(Field field, Class<? extends Annotation> convertType) {
        String[] keys = {};
        RecognitionConvert recognition = field.getAnnotation(RecognitionConvert.class);
        CheckConvert check = field.getAnnotation(CheckConvert.class);
        if (convertType == RecognitionConvert.class && recognition != null) {
            keys = recognition.keys();
        } else if (convertType == CheckConvert.class && check != null) {
            keys = check.keys();
        }
        String[] all = Arrays.copyOf(keys, keys.length + 1);
        all[keys.length] = field.getName();
        return all;
    }

    private static Object getValue(JSONObject invoice, String[] keys) {
        for (String key : keys) {
            Object value = invoice.get(key);
            // Blank values are skipped so that a later key can supply the value.
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    private static boolean isEmpty(Object value) {
        // Uses toString, so 0 or false count as present while "  " counts as empty.
        return value == null || value.toString().trim().isEmpty();
    }

    // 实体类及其父类的字段，父类在前
    private static List<Field> getFields(Class<?> entityClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    own.add(field);
                }
            }
            // Inserting each class's fields at index 0 puts ancestor fields before subclass
            // fields.
            fields.addAll(0, own);
        }
        return fields;
    }
}
