/*
 * Holds one school record read by Gson. Every field is a string, including the coordinates, staff
 * and student counts, and distance, so any numeric use needs parsing first. Several Java names
 * differ from their keys, so check the annotation rather than the field name.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class School implements Serializable
{
	@SerializedName(value = "ADDRESS")
	public String address; // 地址

	@SerializedName(value = "AREA")
	public String area; // 区域

	@SerializedName(value = "BUSINESSLICENSEID")
	public String licence; // 营业执照编号

	@SerializedName(value = "CITYCODE")
	public String cityCode; // 城市码

	@SerializedName(value = "DOORPICTUREID")
	public String entrance; // 门口照片

	@SerializedName(value = "IDCARD")
	public String managerIdentity; // 负责人身份证

	/**
	 * Latitude and longitude arrive as strings and need parsing before use in maps or distance
	 * checks.
	 */
	@SerializedName(value = "LATITUDE")
	public String latitude; // 纬度

	@SerializedName(value = "LONGITUDE")
	public String longitude; // 经度

	@SerializedName(value = "NAME")
	public String name; // 学校名称

	@SerializedName(value = "SCHOOLID")
	public String schoolId; // 学校ID

	@SerializedName(value = "SCHOOLTEL")
	public String schoolPhone; // 学校电话

	/**
	 * STARLEVEL maps to level, while STARLEVELF maps to star, a separate user-defined rating.
	 */
	@SerializedName(value = "STARLEVEL")
	public String level; // 学校级别

	/**
	 * STATE maps to category, while STATEF maps to state, so the field named state does not hold
	 * the STATE key.
	 */
	@SerializedName(value = "STATE")
	public String category; // 学校类型

	@SerializedName(value = "TEL")
	public String managerPhone; // 负责人电话

	@SerializedName(value = "TYPE")
	public String type; // 幼儿园:0, 培训班:1

	@SerializedName(value = "PROVINCECODE")
	public String region; // 省份编号

	@SerializedName(value = "SCHOOLCODE")
	public String schoolCode;// 学校编号

	@SerializedName(value = "STARLEVELF")
	public String star; // 星级(用户自定义级别)

	@SerializedName(value = "STATEF")
	public String state; // 性质(公立,私立...)

	/**
	 * Student and teacher counts are strings and need parsing before any arithmetic.
	 */
	@SerializedName(value = "SNUMBER")
	public String studentTotal; // 学生人数

	@SerializedName(value = "TNUMBER")
	public String teacherTotal; // 老师人数

	/**
	 * Read from the JL key as a string, with no unit shown.
	 */
	@SerializedName(value = "JL")
	public String distance; // 距离
}
