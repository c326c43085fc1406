package com.altelix.aikanbaobei.models;

public class User
{

    public String userId; // 用户账号

    public String channelId; // 百度云推送ID中channelId

    public String baiduPushUserId; // 百度云推送ID中userId

    public String name; // 用户名字

    public String password; // 用户密码
}
