/*
 * Fills a province spinner and a dependent city spinner from a bundled XML asset and keeps the
 * chosen ids in the two public fields. The constructor parses the asset once, attaches adapters
 * and listeners, and shows the first province's cities. Picking a province swaps the city adapter
 * through showCities; picking a city reads its id from the province whose cities are shown. To
 * preselect saved ids, call setProvice before setCity, since setCity searches only the shown
 * province.
 */
package com.altelix.aikanbaobei.manager;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.altelix.aikanbaobei.models.CityModel;
import com.altelix.aikanbaobei.models.ProvinceModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * 省、市两个下拉框：数据来自 assets/city_ln.xml，选中的编号在 mProvinceId、mCityId
 */
public class XmlParseProvice {

    public String mProvinceId;
    public String mCityId;

    private Context context;
    private Spinner spinnerProvince, spinnerCity;
    private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();
    private ProvinceModel shownProvince; // 城市下拉框当前显示的省份

    public XmlParseProvice(Context context, Spinner spinnerProvince, Spinner spinnerCity) {
        this.context = context;
        this.spinnerProvince = spinnerProvince;
        this.spinnerCity = spinnerCity;
        // Any failure while reading or parsing is printed and leaves provinceList as the empty
        // list, so both spinners are still set up but show nothing.
        try {
            InputStream input = context.getAssets().open("city_ln.xml");
            XmlParserHandler handler = new XmlParserHandler();
            SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
            input.close();
            provinceList = handler.getDataList();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        spinnerProvince.setAdapter(new ArrayAdapter<ProvinceModel>(context,
                android.R.layout.simple_spinner_dropdown_item, provinceList));
        spinnerProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also fires on the spinner's first layout and after setSelection; showCities
                // returns at once for the province already shown, so the city choice is not reset.
                showCities(provinceList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position matches the shown province's list because showCities sets that
                // province and the city adapter together.
                mCityId = shownProvince.getCityList().get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Shows the first province at once so both ids hold values before any selection callback
        // arrives.
        if (!provinceList.isEmpty()) {
            showCities(provinceList.get(0));
        }
    }

    /** 城市下拉框换成该省的城市，默认选中第一个 */
    private void showCities(ProvinceModel province) {
        if (province == shownProvince) {
            return;
        }
        shownProvince = province;
        mProvinceId = province.getId();
        List<CityModel> cities = province.getCityList();
        spinnerCity.setAdapter(new ArrayAdapter<CityModel>(context,
                android.R.layout.simple_spinner_dropdown_item, cities));
        mCityId = cities.isEmpty() ? null : cities.get(0).getId();
    }

    /** 按省份编号选中省份 */
    public void setProvice(String provinceId) {
        for (int i = 0; i < provinceList.size(); i++) {
            if (provinceList.get(i).getId().equals(provinceId)) {
                // The selection callback may arrive later; calling showCities here updates the ids
                // now, and that later callback then returns early.
                spinnerProvince.setSelection(i);
                showCities(provinceList.get(i));
                return;
            }
        }
    }

    /** 按城市编号选中当前省份的城市 */
    public void setCity(String cityId) {
        if (shownProvince == null) {
            return;
        }
        List<CityModel> cities = shownProvince.getCityList();
        for (int i = 0; i < cities.size(); i++) {
            if (cities.get(i).getId().equals(cityId)) {
                spinnerCity.setSelection(i);
                mCityId = cityId;
                return;
            }
        }
    }
}
