/*
 * Lists two school code constants, YK_CY and YK_ZY, with no attached data.
 */
package com.altelix.aikanbaobei.models;

/**
 * 学校编号
 *
 */
public enum Code
{
    YK_CY,

    YK_ZY
}
