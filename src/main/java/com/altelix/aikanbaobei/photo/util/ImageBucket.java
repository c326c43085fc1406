package com.altelix.aikanbaobei.photo.util;

import java.util.List;

/**
 * 图片集 ,包含图片列表和图片文件夹名
 */
public class ImageBucket {
    public int count = 0;  //数量
    public String bucketName; //图片文件夹名
    public List<ImageItem> imageList;   //图片列表
}
