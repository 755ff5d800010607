/*
 * Tests how BusinessSystemService looks up access configs in invsm_app_access_config and decrypts
 * data with them. setUp loads five rows: ERP and ERP2 with type '0' and 16-character keys, OA with
 * type '1' and no key, OLD marked invalid, and BAD with a 5-character key. Lookup returns the row,
 * returns null for an empty code, or throws MsgException with code 2002 for invalid, short-key or
 * unknown codes.
 */
package kd.imc.rim.common.message;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.StandInStore;
import kd.imc.rim.common.message.exception.MsgException;

public class BusinessSystemServiceTest {

    @Before
    public void setUp() {
        StandInStore.clear();
        StandInStore.load("invsm_app_access_config", JSON.parseArray("[{code:'ERP',encryption_type:'0',"
                + "aes_pwds:'1234567890abcdef',is_valid:'1'},{code:'ERP2',encryption_type:'0',aes_pwds:'fedcba0987654321',is_valid:'1'},"
                + "{code:'OA',encryption_type:'1',is_valid:'1'},"
                + "{code:'OLD',encryption_type:'1',is_valid:'0'},{code:'BAD',encryption_type:'0',aes_pwds:'12345',is_valid:'1'}]"));
    }

    @Test
    public void decryptsWithTheSystemsKey() throws Exception {
        // ERP's key turns the ciphertext into the expected JSON.
        DynamicObject erp = BusinessSystemService.getBusinessSystemByCode("ERP");
        // AES-128-ECB 密文 (openssl)
        assertEquals("{\"taxNo\":\"91110000000000000X\"}",
                BusinessSystemService.getDecryptData(erp, 1, "UsswEQ3pbbQdzZcfL6DlYh28osnC/8GLgZ0YP2M7fH8="));
        DynamicObject oa = BusinessSystemService.getBusinessSystemByCode("OA");
        assertEquals("{\"a\":1}", BusinessSystemService.getDecryptData(oa, 1, "eyJhIjoxfQ=="));
        try { // 密钥不对
            // The same ciphertext under ERP2's key throws BadPaddingException, and fail() catches
            // a call that returns instead.
            BusinessSystemService.getDecryptData(BusinessSystemService.getBusinessSystemByCode("ERP2"), 1,
                    "UsswEQ3pbbQdzZcfL6DlYh28osnC/8GLgZ0YP2M7fH8=");
            fail();
        } catch (javax.crypto.BadPaddingException expected) {
        }
        assertNull(BusinessSystemService.getBusinessSystemByCode(""));
        assertEquals("对接业务系统编码[OLD]无效", error("OLD"));
        assertEquals("加密秘钥未设置或设置不正确[16位长度]", error("BAD"));
        assertEquals("未知业务系统编码[NONE]", error("NONE"));
    }

    /**
     * Returns the MsgException message after checking code 2002. fail() throws, so the final
     * return is only reached if it stops throwing.
     */
    private static String error(String code) {
        try {
            BusinessSystemService.getBusinessSystemByCode(code);
            fail();
        } catch (MsgException e) {
            assertEquals("2002", e.getErrorCode());
            return e.getMessage();
        }
        return null;
    }
}
