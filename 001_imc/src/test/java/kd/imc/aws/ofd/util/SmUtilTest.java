/*
 * Checks that SM2Util.verify rejects a three-byte public key by raising VerifyException with error
 * code 2004.
 */
package kd.imc.aws.ofd.util;

import static org.junit.Assert.*;

import kd.imc.aws.ofd.config.exception.VerifyException;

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
}
