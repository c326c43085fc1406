/*
 * Holds one recipe entry read by Gson, with its meal type kept as a string. RecipeType maps the
 * meal indexes 0 to 4 to their Chinese meal labels.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Recipe implements Serializable
{
    public enum RecipeType
    {
        /**
         * The indexes run 0 to 4 in declaration order, so they equal each constant's ordinal.
         */
        bf(0, "早餐"), af(1, "上午间食"), cf(2, "午餐"), df(3,
                "下午间食"), ef(4, "晚餐");

        private int index;

        private String text;

        private RecipeType(int index, String text)
        {
            this.index = index;
            this.text = text;
        }

        /**
         * Finds the constant whose index equals the argument. For example, getText(2) returns the
         * lunch label of cf, and any index outside 0 to 4 returns null. The type field is a
         * string, so it would have to be parsed to an int before this call.
         */
        public static String getText(int index)
        {
            for (RecipeType type : RecipeType.values())
            {
                if (index == type.index)
                {
                    return type.text;
                }
            }
            return null;
        }
    }

    @SerializedName("ID")
    public String recipeid; // 主键

    @SerializedName("FILEID")
    public String fileid; // 文件ID

    @SerializedName("NAME")
    public String name; // 餐类名称

    @SerializedName("TYPE")
    public String type; // 类型

    @SerializedName("COOKBOOKDATE")
    public String cookbookDate; // 食谱日
}
