package com.altelix.aikanbaobei.models;

/**
 * 角色代码
 *
 */
public enum Role
{
    CJZ, // 超级管理

    YZ, // 园长

    JS, // 教师

    JZ, // 家长

    YK // 游客
}
