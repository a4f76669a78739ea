/*
 * Data holder for one bracelet binding: id, MAC address, the Users it is bound to and the Users
 * who bound it, bind time, a validity flag and a name, each behind a getter and setter that do no
 * checks.
 */
package com.valdavio.littleant.model;

import java.sql.Timestamp;

public class Bracelet {

    /**
     * Boxed, so a new instance has a null id until one is set.
     */
    private Long               id;
    
    private Users              bindingUser;

    private Users              operator;// 操作者
    
    private String             macAddress;
    
    private Timestamp          bindTime;
    
    /**
     * Primitive, so it reads false until setValid is called; through isValid/setValid its bean
     * property is named valid.
     */
    private boolean            isValid;
    
    private String name;
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Users getBindingUser() {
        return bindingUser;
    }

    public void setBindingUser(Users bindingUser) {
        this.bindingUser = bindingUser;
    }

    public Users getOperator() {
        return operator;
    }

    public void setOperator(Users operator) {
        this.operator = operator;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Timestamp getBindTime() {
        return bindTime;
    }

    public void setBindTime(Timestamp bindTime) {
        this.bindTime = bindTime;
    }


    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
}
