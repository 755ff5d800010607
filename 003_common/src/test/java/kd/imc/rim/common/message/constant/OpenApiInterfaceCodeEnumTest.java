/*
 * getInterfaceByCode matches case-sensitively and returns null for a lowercase or null code.
 */
package kd.imc.rim.common.message.constant;

import static org.junit.Assert.*;

import org.junit.Test;

public class OpenApiInterfaceCodeEnumTest {

    @Test
    public void interfaceByCode() {
        assertEquals(OpenApiInterfaceCodeEnum.DEDUCT_SELECT, OpenApiInterfaceCodeEnum.getInterfaceByCode("DEDUCT.SELECT"));
        assertNull(OpenApiInterfaceCodeEnum.getInterfaceByCode("deduct.select"));
        assertNull(OpenApiInterfaceCodeEnum.getInterfaceByCode(null));
    }
}
