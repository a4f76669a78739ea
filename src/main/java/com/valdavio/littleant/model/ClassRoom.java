/*
 * Holds a classroom's id, its boxes, its default class and its creator, with no logic. The
 * primitive id reads 0 until set; the list and both references read null until set.
 */
package com.valdavio.littleant.model;

import java.util.List;

/**
 * A classroom with the boxes hung in it and the class it is bound to by default.
 */
public class ClassRoom {

    private long              id;

    private List<BraceletBox> boxList;

    private PBClazz           defaultBindedClazz;

    private Users             creator;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<BraceletBox> getBoxList() {
        return boxList;
    }

    /**
     * The list object itself is stored and later returned, not copied, so changes made through
     * either reference are seen by both.
     */
    public void setBoxList(List<BraceletBox> boxList) {
        this.boxList = boxList;
    }

    public PBClazz getDefaultBindedClazz() {
        return defaultBindedClazz;
    }

    public void setDefaultBindedClazz(PBClazz defaultBindedClazz) {
        this.defaultBindedClazz = defaultBindedClazz;
    }

    public Users getCreator() {
        return creator;
    }

    public void setCreator(Users creator) {
        this.creator = creator;
    }
}
