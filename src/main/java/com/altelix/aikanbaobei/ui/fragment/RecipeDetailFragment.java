/*
 * Shows one recipe page with its image, name and type label. newInstance puts the Serializable
 * Recipe into the arguments, onCreate reads it back, and onCreateView fills the views from it.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Recipe;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.views.widgets.NetImage;

import java.util.HashMap;

/**
 * 食谱详情的一页：图片、菜名、类型（删除在RecipeDetailPagerFragment）
 */
public class RecipeDetailFragment extends BaseFragment {
    private static final String ARG_RECIPE = "recipe";

    private Recipe recipe;

    public static RecipeDetailFragment newInstance(Recipe recipe, int position, boolean canEdit) {
        RecipeDetailFragment fragment = new RecipeDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RECIPE, recipe);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            recipe = (Recipe) getArguments().getSerializable(ARG_RECIPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The image URL is NetRequest.imageUrl formatted with the recipe's fileid. The type text
        // comes from parsing recipe.type as an integer and looking it up in Recipe.RecipeType, so
        // a non-numeric type throws NumberFormatException.
        View view = inflater.inflate(R.layout.fragment_recipe_detail, container, false);
        ((NetImage) view.findViewById(R.id.image_recipe)).setImageUrl(String.format(NetRequest.imageUrl, recipe.fileid));
        ((TextView) view.findViewById(R.id.tv_recipe_name)).setText(recipe.name);
        ((TextView) view.findViewById(R.id.tv_recipe_type)).setText(Recipe.RecipeType.getText(Integer.valueOf(recipe.type)));
        return view;
    }

    /**
     * This page issues no commands, so nothing arrives here.
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
    }
}
