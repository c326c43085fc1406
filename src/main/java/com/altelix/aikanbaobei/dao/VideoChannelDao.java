package com.altelix.aikanbaobei.dao;

/**
 * 视频通道数据库
 */
public class VideoChannelDao {

}
