/*
 * One province with its id, display name and a mutable city list that starts empty and that
 * XmlParserHandler appends to while parsing; toString returns the name for spinner display.
 */
package com.altelix.aikanbaobei.models;

import java.util.ArrayList;
import java.util.List;

/**
 * 省份及其城市（assets/city_ln.xml 中的 province）
 */
public class ProvinceModel {
    private String id;
    private String name;
    private List<CityModel> cityList = new ArrayList<CityModel>();

    public ProvinceModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<CityModel> getCityList() {
        return cityList;
    }

    @Override
    public String toString() {
        return name;
    }
}
