/*
 * Data holder for a box bound to a class: id, a grouping type, the operating Users, the bound
 * PBClazz, MAC address, bind time and validity flag, each behind a getter and setter that do no
 * checks.
 */
package com.valdavio.littleant.model;

import java.sql.Timestamp;

public class BraceletBox {

    /**
     * Boxed, so null until set, while the primitive type and isValid start at 0 and false.
     */
    private Long  id;

    private int               type;          // 班牌的分组

    private Users             operator;      // 操作者

    private PBClazz           bindingClazz;  // 绑定的班级

    private String            macAddress;

    private Timestamp         bindTime;

    private boolean           isValid;

    public int getType() {

        return type;

    }

    public void setType(int type) {

        this.type = type;

    }

    public Long getId() {

        return id;

    }

    public void setId(Long id) {

        this.id = id;

    }

    public Users getOperator() {

        return operator;

    }

    public void setOperator(Users operator) {

        this.operator = operator;

    }

    public PBClazz getBindingClazz() {

        return bindingClazz;

    }

    public void setBindingClazz(PBClazz bindingClazz) {

        this.bindingClazz = bindingClazz;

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

    /**
     * Read through isValid(), so the bean property is valid rather than isValid.
     */
    public boolean isValid() {

        return isValid;

    }

    public void setValid(boolean isValid) {

        this.isValid = isValid;

    }

}
