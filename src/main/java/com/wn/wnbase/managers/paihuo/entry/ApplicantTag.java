package com.wn.wnbase.managers.paihuo.entry;

import java.io.Serializable;

/** A skill tag that an applicant follows; two tags are the same tag when their names are. */
public class ApplicantTag implements Serializable {
    private String name;
    private String code;

    public ApplicantTag() {
    }

    public ApplicantTag(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicantTag && name != null && name.equals(((ApplicantTag) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
