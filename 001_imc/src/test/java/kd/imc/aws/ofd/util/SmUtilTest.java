package kd.imc.aws.ofd.util;

import static org.junit.Assert.*;

import kd.imc.aws.ofd.config.exception.VerifyException;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class SmUtilTest {

    @Test
    public void badPublicKey() {
        try {
            SM2Util.verify(new byte[]{1, 2, 3}, new byte[1], new byte[1]);
            fail();
        } catch (VerifyException e) {
            assertEquals("2004", e.getErrorType().errcode);
        }
    }

    @Test
    public void sm3() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(SM3Util.doDigest("abc".getBytes())));
    }
}
