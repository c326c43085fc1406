/*
 * Wraps a reply holding a Boolean flag "s", a text field "m" and a list of ContactTeacher entries
 * under "d". Gson fills them from JSON; the list starts as an empty ArrayList, so a missing "d"
 * leaves it empty rather than null.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactTeacherResponse implements Serializable{

    private Boolean s;
    @SerializedName("d")
    private List<ContactTeacher> contacts = new ArrayList<>();
    private String m;

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<ContactTeacher> getContacts() {
        return contacts;
    }

    public void setContacts(List<ContactTeacher> contacts) {
        this.contacts = contacts;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }
}
