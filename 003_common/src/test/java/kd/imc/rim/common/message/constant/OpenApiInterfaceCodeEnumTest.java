package kd.imc.rim.common.message.constant;

import static org.junit.Assert.*;

import org.junit.Test;

public class OpenApiInterfaceCodeEnumTest {

    @Test
    public void interfaceByCode() {
        OpenApiInterfaceCodeEnum api = OpenApiInterfaceCodeEnum.getInterfaceByCode("DEDUCT.SELECT");
        assertEquals(OpenApiInterfaceCodeEnum.DEDUCT_SELECT, api);
        assertEquals("kd.imc.rim.formplugin.message.service.impl.DeductSelectServiceImpl", api.getImpl());
        assertNull(OpenApiInterfaceCodeEnum.getInterfaceByCode("deduct.select"));
        assertNull(OpenApiInterfaceCodeEnum.getInterfaceByCode(null));
    }
}
