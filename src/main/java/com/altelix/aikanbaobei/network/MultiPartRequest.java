package com.altelix.aikanbaobei.network;

import java.io.File;
import java.util.Map;

/**
 * 封装文件上传需要添加mulitpartrequest的函数触发点.
 */
public interface MultiPartRequest {

    /**
     * 添加String键值对，url - query param
     * @param name first part of key.
     * @param value string value.
     */
    void addStringUpload(String name, String value);

    /**
     * 添加文件的上传，key value - file
     * @param param key - name.
     * @param filePath the path of file.
     */
    void addFileUpload(String param, File filePath);

    /**
     * 获取文件的参数。
     * @return map
     */
    Map<String, File> getFileUploads();

    /**
     * 获取Strings参数。
     * @return map
     */
    Map<String, String> getStringUploads();

}
