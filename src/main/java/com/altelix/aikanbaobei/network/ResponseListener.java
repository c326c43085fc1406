package com.altelix.aikanbaobei.network;

import com.android.volley.Response;

/**
 * 将继承和实现很好的结合在一起
 * @param <T>    获取到的Json数据
 */
public interface ResponseListener<T> extends Response.ErrorListener, Response.Listener<T> {
}
