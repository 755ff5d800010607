/*
 * Tests ConvertFieldUtil in three areas: turning a recognition reply into typed invoice entities,
 * checking required fields, and building a CheckParam for the check request. convert builds a
 * two-element reply whose elements use different key sets, and the invoiceType added to each
 * element selects the entity class. asJson passes an entity through fastjson serialisation and
 * parsing, so the validation and check-part tests see the entity's field names and date millis,
 * not the reply's keys.
 */
package kd.imc.rim.common.invoice.model;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.model.type.ElectricInvoice;
import kd.imc.rim.common.invoice.model.type.OrdinaryInvoice;
import org.junit.Test;

public class ConvertFieldUtilTest {

    private List<Object> convert() {
        // Element 0 uses keys like code, number and a 年月日 date. Element 1 uses invoiceNo,
        // RequestTime and TotalTax-includedAmount. Both end up on the same getters.
        JSONArray reply = JSON.parseArray("[{'code':'044001900111','number':'00012345','date':'2023年06月06日',"
                + "'total':'113.00','pretax_amount':'100.00','check_code':'12345678901234567890','seller_tax_id':'91440300X',"
                + "'items':[{'name':'a'},{'name':'b'}]},"
                + "{'invoiceNo':'23440000000000001234','RequestTime':'2023-06-07 10:11:12','TotalTax-includedAmount':'226.00',"
                + "'TotalAmWithoutTax':'200.00','SellerIdNum':'91440300Y','items':[{'ItemName':'c'}]}]");
        // The invoiceType set here picks the class: ORDINARY_PAPER gives OrdinaryInvoice and
        // ELECTRIC_SPECIAL gives ElectricInvoice, which the casts below rely on.
        reply.getJSONObject(0).put("invoiceType", InputInvoiceTypeEnum.ORDINARY_PAPER.getCode());
        reply.getJSONObject(1).put("invoiceType", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
        List<Object> entities = new ArrayList<>();
        // Entities are appended in reply order, and "items" names the item array inside each
        // element.
        ConvertFieldUtil.convertRecognitionEntity(entities, reply, "items");
        return entities;
    }

    private static JSONObject asJson(Object entity) {
        return JSON.parseObject(JSONObject.toJSONString(entity));
    }

    @Test
    public void recognitionReplyBecomesOrdinaryAndElectricInvoices() throws Exception {
        List<Object> entities = convert();
        OrdinaryInvoice ordinary = (OrdinaryInvoice) entities.get(0);
        assertEquals("044001900111", ordinary.getInvoiceCode());
        assertEquals("00012345", ordinary.getInvoiceNo());
        // "2023年06月06日" becomes the Date for 2023-06-06.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2023-06-06"), ordinary.getInvoiceDate());
        // compareTo ignores scale, so "113.00" equals 113.
        assertEquals(0, new BigDecimal("113").compareTo(ordinary.getTotalAmount()));
        assertEquals(0, new BigDecimal("100").compareTo(ordinary.getInvoiceAmount()));
        assertEquals("91440300X", ordinary.getSalerTaxNo());
        assertEquals(2, ordinary.getItems().size());

        ElectricInvoice electric = (ElectricInvoice) entities.get(1);
        assertEquals("23440000000000001234", electric.getInvoiceNo());
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), electric.getInvoiceType());
        // the xml's date and items in the pool's form: the day, the pool's item fields
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2023-06-07"), electric.getInvoiceDate());
        assertEquals(0, new BigDecimal("226").compareTo(electric.getTotalAmount()));
        assertEquals(0, new BigDecimal("200").compareTo(electric.getInvoiceAmount()));
        assertEquals("91440300Y", electric.getSalerTaxNo());
        // The reply's ItemName comes out as goodsName.
        assertEquals("c", electric.getItems().getJSONObject(0).getString("goodsName"));
    }

    @Test
    public void checkNullValidateRejectsMissingRequiredField() {
        List<Object> entities = convert();
        // The electric entity passes when checked against its own class.
        assertTrue(ConvertFieldUtil.checkNullValidate(asJson(entities.get(1)), entities.get(1).getClass()));
        ((OrdinaryInvoice) entities.get(0)).setInvoiceCode(" ");
        // A code of a single space fails, so blank counts as missing.
        assertFalse(ConvertFieldUtil.checkNullValidate(asJson(entities.get(0)), OrdinaryInvoice.class));
        // invoiceDate is required by the base class
        ((Invoice) entities.get(1)).setInvoiceDate(null);
        assertFalse(ConvertFieldUtil.checkNullValidate(asJson(entities.get(1)), ElectricInvoice.class));
    }

    @Test
    public void getInvoiceCheckPartBuildsTheCheckRequest() {
        // kprq 20230606 comes back as 2023-06-06, and je 100.00 becomes the invoice amount.
        CheckParam param = ConvertFieldUtil.getInvoiceCheckPart(
                "{\"fpdm\":\"044001900111\",\"fphm\":\"00012345\",\"kprq\":\"20230606\",\"jym\":\"123456\",\"je\":\"100.00\"}");
        assertEquals("044001900111", param.getInvoiceCode());
        assertEquals("00012345", param.getInvoiceNo());
        assertEquals("2023-06-06", param.getInvoiceDate());
        assertEquals("123456", param.getCheckCode());
        assertEquals(0, new BigDecimal("100").compareTo(param.getInvoiceAmount()));

        // entity JSON (date in epoch millis), as EInvoiceZipXmlDealService passes it
        CheckParam electric = ConvertFieldUtil.getInvoiceCheckPart(asJson(convert().get(1)));
        assertEquals("23440000000000001234", electric.getInvoiceNo());
        // The date arrives as epoch millis and comes back as 2023-06-07.
        assertEquals("2023-06-07", electric.getInvoiceDate());
        assertEquals(0, new BigDecimal("226").compareTo(electric.getTotalAmount()));
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), electric.getInvoiceType());

        // no amount, total or check code
        assertNull(ConvertFieldUtil.getInvoiceCheckPart("{\"fphm\":\"00012345\",\"kprq\":\"20230606\"}"));
    }
}
