package com.CloudGarden.CloudGardenPlus.community.bean.MyEventBean;

/** An EventBus event: a code naming what happened, and its data. */
public class EventCenter<T> {
    private final String code;
    private final T data;

    public EventCenter(String code, T data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }
}
