/*
 * Plain mutable bean for one menu entry; each field stays null or 0 until its setter is called,
 * and no setter checks its value.
 */
package com.altelix.aikanbaobei.models;

/**
 * “更多”页面的一个菜单项
 */
public class More {

    private String spec; // 菜单标识

    private int icon; // 图标

    private String title; // 名字

    private String target; // 点击打开的Activity类名，为空时不打开

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
