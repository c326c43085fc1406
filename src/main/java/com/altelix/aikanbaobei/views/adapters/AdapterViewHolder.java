/*
 * View holder for CommonAdapter rows. It inflates the item layout once, is kept as the row view's
 * tag, and caches the views found by id. The setters are shortcuts for the common row views;
 * setImageUrl loads through NetImage (and so CircleImage, SquareImage, RectangleImage) or, for a
 * plain ImageView, through the shared Universal Image Loader.
 */
package com.altelix.aikanbaobei.views.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.altelix.aikanbaobei.views.widgets.NetImage;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 通用ViewHolder：缓存条目中的控件
 */
public class AdapterViewHolder {

	private final SparseArray<View> mViews = new SparseArray<View>();

	private final View mConvertView;

	private AdapterViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mConvertView.setTag(this);
	}

	/**
	 * 取convertView上的holder，没有就新建一个
	 */
	static AdapterViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null || !(convertView.getTag() instanceof AdapterViewHolder)) {
			return new AdapterViewHolder(context, parent, layoutId);
		}
		return (AdapterViewHolder) convertView.getTag();
	}

	View getConvertView() {
		return mConvertView;
	}

	/**
	 * 按id取控件，取过的缓存起来
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	public AdapterViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	public AdapterViewHolder setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		return this;
	}

	/**
	 * 加载网络图片
	 */
	public AdapterViewHolder setImageUrl(int viewId, String url) {
		ImageView view = getView(viewId);
		if (view instanceof NetImage) {
			((NetImage) view).setImageUrl(url);
		} else {
			ImageLoader.getInstance().displayImage(url, view);
		}
		return this;
	}

	public AdapterViewHolder setViewVisibility(int viewId, int visibility) {
		getView(viewId).setVisibility(visibility);
		return this;
	}

	public AdapterViewHolder setChecked(int viewId, boolean checked) {
		Checkable view = getView(viewId);
		view.setChecked(checked);
		return this;
	}

	/**
	 * 给条目里的GridView（或其它列表）设置适配器
	 */
	public AdapterViewHolder setGridAdapter(int viewId, ListAdapter adapter) {
		AbsListView view = getView(viewId);
		view.setAdapter(adapter);
		return this;
	}

	public AdapterViewHolder setGridItemClickListener(int viewId, AdapterView.OnItemClickListener listener) {
		AdapterView<?> view = getView(viewId);
		view.setOnItemClickListener(listener);
		return this;
	}
}
