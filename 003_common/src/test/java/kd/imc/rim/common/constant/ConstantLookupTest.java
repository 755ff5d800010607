/*
 * Tests constant lookups against rows loaded into the test store: settings of type rim_deduction,
 * error codes mapped per interface, and one taxpayer's deduction channel. setUp clears the store
 * before loading, so each test starts from the same rows.
 */
package kd.imc.rim.common.constant;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.ErrorCode;
import kd.bos.servicehelper.StandInStore;

public class ConstantLookupTest {

    @Before
    public void setUp() {
        StandInStore.clear();
        // ' 200 ' has spaces around its number and 'abc' is no number; key c exists only under
        // type other.
        StandInStore.load("imc_config", JSON.parseArray("[{type:'rim_deduction',key:'a',value:' 200 '},"
                + "{type:'rim_deduction',key:'b',value:'abc'},{type:'other',key:'c',value:'7'}]"));
        StandInStore.load("rim_error_code", JSON.parseArray("[{interface:'check',out_code:'E1',rim_code:'1001',"
                + "rim_desc:'x'},{interface:'down',out_code:'E2',rim_code:'1002',rim_desc:'y'}]"));
        StandInStore.load("rim_taxpayer_config", JSON.parseArray("[{tax_no:'T1',dk_type:'6'}]"));
    }

    @Test
    public void pageSizeAndAwsType() {
        // The padded '200' is expected to be read as 200, while the unparsable 'abc' and key c,
        // set only under another type, fall back to the default 5.
        assertEquals(200, InvoiceDownloadConstant.getPageSizeFromConfig(5, "a"));
        assertEquals(5, InvoiceDownloadConstant.getPageSizeFromConfig(5, "b"));
        assertEquals(5, InvoiceDownloadConstant.getPageSizeFromConfig(5, "c"));
        assertEquals(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().longValue(), InvoiceDownloadConstant.getInvoiceTypeByAwsType("85"));
        assertEquals(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().longValue(), InvoiceDownloadConstant.getInvoiceTypeByAwsType("86"));
        assertEquals(InputInvoiceTypeEnum.HGJKS.getCode().longValue(), InvoiceDownloadConstant.getInvoiceTypeByAwsType("21"));
    }

    @Test
    public void lookups() {
        // E1 is mapped under interface check to code 1001 with message x.
        ErrorCode code = CheckContant.getCustomErrorCode("E1");
        assertEquals("1001", code.getCode());
        assertEquals("x", code.getMessage());
        // E2 is mapped only under interface down, and its lookup is expected to give null.
        assertNull(CheckContant.getCustomErrorCode("E2"));
        assertTrue(ResultContant.isSuccess(ResultContant.createSuccessJSONObject()));
        assertFalse(ResultContant.isSuccess(ResultContant.createJSONObject(ErrorType.TAX_NO_NULL)));
        assertEquals(VerifyConstant.VERIFYTYPE_RED, VerifyNameEnum.getRiskGradeByCode(VerifyConstant.KEY_BUYER_ACCOUNT));
        assertEquals(VerifyConstant.VERIFYTYPE_ALLOW, VerifyNameEnum.getRiskGradeByCode("none"));
        assertNull(VerifyNameEnum.getVerifyNameByCode("none"));
        assertEquals(DeductEntityEnum.CUSTOM_INVOICE, DeductEntityEnum.getDeductEntityEnum("21"));
        // A null type is expected to fall back to ORDINARY_ELECTRON.
        assertEquals(DeductEntityEnum.ORDINARY_ELECTRON, DeductEntityEnum.getDeductEntityEnum(null));
        assertEquals("4", DeductEntityEnum.getCodeByName("entryentity4"));
        // A null type is expected to give an empty name, not null.
        assertEquals("海关缴款书", DeductInvoiceTypeEnum.getNameByType("21"));
        assertEquals("", DeductInvoiceTypeEnum.getNameByType(null));
    }

    @Test
    public void deductionChannelAndModes() {
        // T1 is the only taxpayer row, with channel 6, so T2 has no channel and gives null.
        assertEquals("6", DeductionConstant.getDkType("T1"));
        assertNull(DeductionConstant.getDkType("T2"));
        assertEquals("-4", DeductionConstant.getDeductibleMode("2", "0"));
    }
}
