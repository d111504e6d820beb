package com.gardero.guard.util;

/**
 * API地址
 */
public class ApiUrls {

    /**
     * 登录
     */
    public static String loginUrl = "https://m.guard-app.example/guard/admin/login";
    /**
     * 首页地址
     */
    public static String homeUrl = "https://m.guard-app.example/" + "HOME_URL";
}
