/*
 * Holds one family-circle member as four public strings with matching getters and setters. The
 * field names equal the upper-case keys, so Gson can bind them by name without SerializedName
 * annotations.
 */
package com.altelix.aikanbaobei.models;

import java.io.Serializable;

/**
 * 家庭圈成员类
 *
 */
public class FamilyMember implements Serializable
{
    public String USERID; // 用户帐号

    public String TRUENAME; // 用户姓名

    public String LOGOID; // 用户标志

    public String FLAG; // 标志区分

    /**
     * Leaves all four fields null until they are set or filled by deserialization.
     */
    public FamilyMember()
    {
    }

    public String getUSERID()
    {
        return USERID;
    }

    public void setUSERID(String USERID)
    {
        this.USERID = USERID;
    }

    public String getTRUENAME()
    {
        return TRUENAME;
    }

    public void setTRUENAME(String TRUENAME)
    {
        this.TRUENAME = TRUENAME;
    }

    public String getLOGOID()
    {
        return LOGOID;
    }

    public void setLOGOID(String LOGOID)
    {
        this.LOGOID = LOGOID;
    }

    public String getFLAG()
    {
        return FLAG;
    }

    public void setFLAG(String FLAG)
    {
        this.FLAG = FLAG;
    }
}
