/*
 * Extends Contact with a user's account fields, colUtype codes and identity by colUid alone.
 * setUserName stores the name and also feeds it to Contact.setName, so the sort data follows it.
 * Both that path and the sort-letter rules read colUtype, so setColUtype has to run first.
 */
package com.valdavio.littleant.model;

import java.io.Serializable;
import java.util.Date;

public class Users extends Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * colUtype codes; with any of the three SGZH values, Contact groups the user under *.
     */
    public static final String TYPE_TEACHER = "TEAC";

    public static final String TYPE_S_GONG_ZHONG_NATIVE = "SGZH_NATIVE"; // 原生公众号
    public static final String TYPE_S_GONG_ZHONG_WEB    = "SGZH_WEB"; // WEB公众号
    public static final String TYPE_S_GONG_ZHONG        = "SGZH"; // 普通公众号

    public static final String TYPE_EADMIN              = "EADM";


    public final static String    TYPE_PARENT         = "PARE";
    public final static String    TYPE_PARENT_NEW     = "PAREN";

    public static final String TYPE_STUDENT             = "STUD";
    public static final String TYPE_SUPERADMIN          = "SUADM" ;
    public static final String DEFAULT_PASSWORD         = "00000000" ;

    public static final String TYPE_CHAT_GROUP_INFORMER = "CHAT_GROUP_INFORMER";

    //以下属性和persistence的一致:
    private long               colUid;
    private String             colAccount;
    private String             colPasswd;
    private String             colUtype;
    private Date               colLastAccess;
    private Short              colValid;
    private String             colPhotoPath;
    /**
     * Boxed, so null until set, unlike colUid, which starts at 0.
     */
    private Long               schoolId;
    private String             userName;
    private String             phoneNumber;
    private String             schoolName;

    //下面的属性不需要和persistence的一致
    private String             avatar;
    /**
     * Bracelet linked to this user; like avatar, it is outside the group of fields that match
     * persistence.
     */
    private Bracelet watch;
    public Bracelet getWatch() {
        return watch;
    }

    public void setWatch(Bracelet watch) {
        this.watch = watch;
    }


    public long getColUid() {
        return colUid;
    }

    public void setColUid(long colUid) {
        this.colUid = colUid;
    }

    public String getColAccount() {
        return colAccount;
    }

    public void setColAccount(String colAccount) {
        this.colAccount = colAccount;
    }

    public String getColPasswd() {
        return colPasswd;
    }

    public void setColPasswd(String colPasswd) {
        this.colPasswd = colPasswd;
    }

    public String getColUtype() {
        return colUtype;
    }

    public void setColUtype(String colUtype) {
        this.colUtype = colUtype;
    }

    public Date getColLastAccess() {
        return colLastAccess;
    }

    public void setColLastAccess(Date colLastAccess) {
        this.colLastAccess = colLastAccess;
    }

    public Short getColValid() {
        return colValid;
    }

    public void setColValid(Short colValid) {
        this.colValid = colValid;
    }

    public String getColPhotoPath() {
        return colPhotoPath;
    }

    public void setColPhotoPath(String colPhotoPath) {
        this.colPhotoPath = colPhotoPath;
    }

    public Long getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(Long schoolId) {
        this.schoolId = schoolId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setUserName(String userName) {
        // Reads colUtype at call time: for EADM (TYPE_EADMIN), any given name is replaced by 校长
        // before the sort data and userName are set. Setting colUtype later changes neither.
        if("EADM".equals(colUtype)){
            userName="校长";
        }
        // Recomputes name, sortKey, sortLetters and sortToken in Contact.
        this.setName(userName);
        this.userName = userName;
    }

    /**
     * Identity is colUid only, so a LoginUser and a Users with the same uid are equal and names
     * are ignored; null gives false through instanceof.
     */
    @Override
    public boolean equals(Object o){
        return o instanceof Users && ((Users) o).getColUid() == this.getColUid() ;
    }

    /**
     * The cast keeps the low 32 bits, so colUid 4294967297 hashes to 1, the same as uid 1; equals
     * still tells them apart.
     */
    @Override
    public int hashCode(){
        return (int) this.colUid ;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }
}
