package com.torlarel.www.ceslogistics.Tools;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class errorCodeTest {

    @Test
    public void mapsKnownCodesAndFallsBackForOthers() {
        assertEquals("用户未登录", errorCode.errMsg(1));
        assertEquals("未激活", errorCode.errMsg(45));
        assertEquals("验证码错误", errorCode.errMsg(8001));
        assertEquals("送货签收单必须上传", errorCode.errMsg(100111));
        assertEquals("车辆发生故障，不能继续执行任务", errorCode.errMsg(100202));
        for (int unknown : new int[]{0, 50, -1, 100210, 404}) {
            assertEquals("code " + unknown, "系统繁忙，请稍后", errorCode.errMsg(unknown));
        }
    }
}
