/*
 * Wraps a JSON reply that carries a Boolean flag under "s" and a list of Classes under "d". Gson
 * fills both fields; the list starts empty so a reply without "d" still yields a usable list.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;
import com.altelix.aikanbaobei.models.Classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassListResponse implements Serializable {

    /**
     * As a Boolean wrapper it stays null when "s" is absent, so unboxing it unchecked can throw.
     */
    private Boolean s;
    @SerializedName("d")
    private List<Classes> classList = new ArrayList<>();

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<Classes> getClassList() {
        return classList;
    }

    /**
     * Accepts only an ArrayList, although the field and getter use List.
     */
    public void setClassList(ArrayList<Classes> classList) {
        this.classList = classList;
    }
}
