package com.calsario.event;

/**
 * 游戏统计中事件的接口类
 */
public interface IEvent {
    /**
     * 将事件对象转换为JSON字符串
     * @return 返回事件转换为的JSON字符串
     */
    String dump();
}
