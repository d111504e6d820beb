/*
 * Turns an exception into a Chinese user-facing message: a BizException's own text passes through,
 * JSON, IO and date-parse failures get fixed texts, and anything else gets "未知错误:" before its
 * message.
 */
package com.gardero.guard.util;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

import com.gardero.guard.api.exception.BizException;

public class ErrorMessages {

    public static String toUserMessage(Exception e) {
    	if(e instanceof BizException) {
    		return e.getMessage();
		}
		if(e instanceof JSONException) {
    		return "服务器数据解析失败";
		}
		if(e instanceof IOException) {
    		return "网络读取超时";
		}
    	if(e instanceof ParseException) {
    		return "日期格式出错";
		}
    	return "未知错误:" + e.getMessage();
    }

}
