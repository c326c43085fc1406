package com.altelix.aikanbaobei.photo.util;

import java.io.Serializable;

/**
 * 图片集中的一张图片
 */
public class ImageItem implements Serializable {
}
