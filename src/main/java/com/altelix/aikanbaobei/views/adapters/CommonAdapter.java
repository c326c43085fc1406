/*
 * BaseAdapter over a List<T> whose rows all use one item layout. getView reuses convertView and
 * its AdapterViewHolder, then calls convert with the holder and getItem(position), so a subclass
 * that overrides getCount/getItem (e.g. a looping banner) is honoured. setList only swaps the
 * list; callers call notifyDataSetChanged themselves.
 */
package com.altelix.aikanbaobei.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用适配器：子类只需在convert中把一条数据填到条目控件上
 *
 * @param <T> 数据类型
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

	protected Context mContext;

	/** 数据列表，子类可直接读取 */
	protected List<T> datas;

	/** 条目布局 */
	protected final int mLayoutId;

	public CommonAdapter(Context context, List<T> datas, int layoutId) {
		this.mContext = context;
		this.datas = datas;
		this.mLayoutId = layoutId;
	}

	/**
	 * 替换数据列表（调用者自己notifyDataSetChanged）
	 */
	public void setList(List<T> list) {
		this.datas = list;
	}

	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	@Override
	public T getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdapterViewHolder holder = AdapterViewHolder.get(mContext, convertView, parent, mLayoutId);
		convert(holder, getItem(position));
		return holder.getConvertView();
	}

	/**
	 * 把item的数据显示到holder的控件上
	 */
	public abstract void convert(AdapterViewHolder holder, T item);
}
