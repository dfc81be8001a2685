/*
 * Maps an integer error code to a Chinese user-facing message. errMsg builds a lookup array
 * indexed directly by code on every call, fills the known entries and reads the requested slot.
 * Codes outside the array, or without an entry, get a generic busy message.
 */
package com.torlarel.www.ceslogistics.Tools;

public class errorCode {
    /**
     * 根据code返回中文
     */
    public static String errMsg(int code) {
        // Indexed by the code itself, so the length must stay above the largest code assigned
        // (100202). Adding a code of 100210 or more needs a larger array, or that assignment
        // throws ArrayIndexOutOfBoundsException.
        String[] massageArr = new String[100210];
        // Codes are sparse: 1–45, 76–79, 8001, then 10010 onward; gaps such as 46–75 stay null.
        // Several codes share the same text.
        massageArr[1] = "用户未登录";
        massageArr[2] = "系统繁忙，请稍候再试。";
        massageArr[3] = "用户未通过审核";
        massageArr[4] = "请输入正确用户名和密码";
        massageArr[5] = "验证码错误";
        massageArr[6] = "司机不存在";
        massageArr[7] = "系统繁忙，请稍后再试";
        massageArr[8] = "密码错误";

        massageArr[9] = "系统繁忙，请稍后再试";
        massageArr[10] = "输入资料有误";
        massageArr[11] = "默认车辆不符合要求";
        massageArr[12] = "系统繁忙，请稍后再试";
        massageArr[13] = "有可用车辆不符合要求";
        massageArr[14] = "系统繁忙，请稍候再试";
		
		massageArr[15] = "上传文件有误";
		massageArr[16] = "输入有误";
		massageArr[17] = "系统繁忙，请稍后再试";
		massageArr[18] = "您无权操作该司机资料";

		massageArr[19] = "默认车辆不符合要求";
		massageArr[20] = "系统繁忙，请稍后再试";
		massageArr[21] = "有可用车辆不符合要求";
		massageArr[22] = "系统繁忙，请稍候再试";
		massageArr[23] = "输入有误";
		massageArr[24] = "系统繁忙，请稍候再试";
		massageArr[25] = "您无权进行该操作";
		massageArr[26] = "设置失败，请稍后再试";
		massageArr[27] = "请指定获取司机";
		massageArr[28] = "获取失败，请稍后再试";
		massageArr[29] = "获取失败，请稍后再试";
		massageArr[30] = "获取失败，请稍后再试";
		massageArr[31] = "您无权进行该操作";
		massageArr[32] = "设置失败，请稍后再试";
		massageArr[33] = "无该司机资料";
		massageArr[34] = "获取失败，请稍后再试";
		massageArr[35] = "您无权进行该操作";
		massageArr[36] = "设置失败，请稍后再试";
		massageArr[37] = "请正确输入手机号码";
		massageArr[38] = "系统繁忙，请稍后再试";
		massageArr[39] = "该号码未录入，请确认后再操作";
		massageArr[40] = "系统繁忙，请稍后再试";
		massageArr[41] = "系统繁忙，请稍后再试";
        massageArr[42] = "系统繁忙，请稍后再试";
        massageArr[43] = "系统繁忙，请稍后再试";
        massageArr[44] = "系统繁忙，请稍后再试";
		massageArr[45] = "未激活";
		
		massageArr[76] = "请正确填写必填项";
		massageArr[77] = "系统繁忙";
		massageArr[78] = "系统繁忙";
		massageArr[79] = "新密码与原密码一致，请重新输入";
		
		massageArr[8001] = "验证码错误";
		
        massageArr[10010] = "图片上传错误";
        massageArr[10015] = "图片上传错误";

        massageArr[10016] = "任务单号为空";
        massageArr[10017] = "获取派车单所属任务单信息失败，请重试";
        massageArr[10018] = "任务单信息不存在，请重试";
        massageArr[10019] = "派车单号为空";
        massageArr[10020] = "获取派车单详情失败，请重试";
        massageArr[10021] = "派车单任务列表为空";
        massageArr[10024] = "上报时具体地址不能为空";
        massageArr[10028] = "获取司机信息失败，请重试";
        massageArr[10038] = "获取派车单任务列表失败，请重试";
        massageArr[10040] = "保存任务顺序失败，请重试";
        massageArr[10041] = "保存任务顺序失败，请重试";
        massageArr[10042] = "保存任务顺序失败，请重试";
        massageArr[10043] = "获取订单信息失败";
        massageArr[10044] = "您当前执行中或待执行的派车多于一条";
        massageArr[10046] = "上报环节有误";
        massageArr[10053] = "执行任务单失败，请重试";
        massageArr[10054] = "任务提货到达时系统发生错误，请重试";
        massageArr[10055] = "任务提货完成时系统发生错误，请重试";
        // Out of numeric order but harmless, since each entry is placed by its index.
        massageArr[10026] = "获取当司机任务列表失败";
        massageArr[100101] = "需要获取的顺序类型有误，请检查";
        massageArr[100102] = "请检查到达任务的顺序";
        massageArr[100103] = "车辆通关完成时系统发生错误，请重试";
        massageArr[100104] = "排序信息有误，请检查";
        massageArr[100105] = "请确定当前提送货环节";
        massageArr[100107] = "获取任务单详细信息失败，请重试";
        massageArr[100108] = "任务单信息不存在，请重试";
        massageArr[100109] = "您当前没有任务单需要返厂";
        massageArr[100110] = "上传附件时参数错误";
        massageArr[100111] = "送货签收单必须上传";
        massageArr[100112] = "上传附件信息失败";
        massageArr[100115] = "20GP以上车辆必须上传柜号";
        massageArr[100117] = "换车事件上报失败";
        massageArr[100200] = "当前操作与派车单状态冲突";
        massageArr[100201] = "当前派车单状态不能完成操作任务";
        massageArr[100202] = "车辆发生故障，不能继续执行任务";
        String res = null;
        // 未知或超出范围的code返回默认提示
        if (code >= 0 && code < massageArr.length) {
            res = massageArr[code];
        }
        // Catches in-range gaps as well: errMsg(46) finds null and returns the default text, while
        // errMsg(10026) returns its stored message.
        if (res == null) {
            res = "系统繁忙，请稍后";
        }
        return res;
    }

}
