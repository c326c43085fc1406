/*
 * Groups one day's recipes: Gson fills the date from COOKBOOKDATE and builds the Recipe objects
 * from the list array.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RecipeList implements Serializable
{

    @SerializedName("COOKBOOKDATE")
    public String cookDate; // 食谱日期

    @SerializedName("list")
    public List<Recipe> recipeList; // 食谱列表
}
