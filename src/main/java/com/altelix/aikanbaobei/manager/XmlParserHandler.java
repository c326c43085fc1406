/*
 * SAX handler that turns the province and city elements into ProvinceModel objects with their
 * cities, in document order; after parsing, the list is read through getDataList.
 */
package com.altelix.aikanbaobei.manager;

import com.altelix.aikanbaobei.models.CityModel;
import com.altelix.aikanbaobei.models.ProvinceModel;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析省市数据 xml：&lt;province id name&gt;&lt;city id name/&gt;...&lt;/province&gt;
 */
public class XmlParserHandler extends DefaultHandler {

    private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();
    /**
     * The province whose element is open; this is null between provinces, so city elements outside
     * any province are ignored.
     */
    private ProvinceModel province;

    public List<ProvinceModel> getDataList() {
        return provinceList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Uses the local name when the parser supplies one and otherwise the qualified name, so
        // plain tag names match whether or not the parser is namespace-aware.
        String tag = localName == null || localName.isEmpty() ? qName : localName;
        if ("province".equals(tag)) {
            province = new ProvinceModel(attributes.getValue("id"), attributes.getValue("name"));
            provinceList.add(province);
        } else if ("city".equals(tag) && province != null) {
            province.getCityList().add(new CityModel(attributes.getValue("id"), attributes.getValue("name")));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String tag = localName == null || localName.isEmpty() ? qName : localName;
        if ("province".equals(tag)) {
            province = null;
        }
    }
}
