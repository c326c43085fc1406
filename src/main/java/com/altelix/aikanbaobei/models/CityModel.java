/*
 * Immutable id and display name for one city; toString returns the name so an ArrayAdapter shows
 * it directly in a spinner.
 */
package com.altelix.aikanbaobei.models;

/**
 * 城市（assets/city_ln.xml 中的 city）
 */
public class CityModel {
    private String id;
    private String name;

    public CityModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
