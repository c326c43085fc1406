/*
 * Holds one child record read by Gson from the ID, NAME and SCHOOLCODE keys, all kept as strings.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Child implements Serializable
{
	@SerializedName(value = "ID")
	public String childId; // 儿童ID

	@SerializedName(value = "NAME")
	public String childName; // 儿童名称

	@SerializedName(value = "SCHOOLCODE")
	public String schoolCode; // 学校编号

}
