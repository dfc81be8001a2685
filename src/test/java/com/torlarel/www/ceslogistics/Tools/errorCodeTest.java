/*
 * Checks that errorCode.errMsg returns the text for a known code and the same fallback text for
 * codes outside its table.
 */
package com.torlarel.www.ceslogistics.Tools;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class errorCodeTest {

    @Test
    public void mapsKnownCodesAndFallsBackForOthers() {
        assertEquals("送货签收单必须上传", errorCode.errMsg(100111));
        for (int unknown : new int[]{50, -1, 100210}) { // no text, below and past the table
            assertEquals("code " + unknown, "系统繁忙，请稍后", errorCode.errMsg(unknown));
        }
    }
}
