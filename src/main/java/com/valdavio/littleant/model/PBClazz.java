/*
 * The primitive id reads 0 until set, while the boxed schoolId stays null until set.
 */
package com.valdavio.littleant.model;

/**
 * A class of a school.
 */
public class PBClazz {

    private long id;

    private Long schoolId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(Long schoolId) {
        this.schoolId = schoolId;
    }
}
