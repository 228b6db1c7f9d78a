/*
 * Collects the fields of a backend request through setters. A caller sets only the fields one call
 * needs, for example phone and sms, and passes the bean to the JSON serializer.
 */
package com.otaliastudios.cameraview.demo.bean;

/**
 * The body of the backend's JSON requests. Gson leaves out the fields that were not set.
 */
public class LoginRequestBean {
    private String id;
    private String phone;
    private String sms;
    /**
     * The JSON keys come from the field names as written, so nickName, QQid and Weiboid keep their
     * exact case, whatever the setter is called.
     */
    private String nickName;
    private String unionid;
    private String openid;
    private String QQid;
    private String Weiboid;

    public void setId(String id) {
        this.id = id;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public void setNickname(String nickName) {
        this.nickName = nickName;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setQQid(String QQid) {
        this.QQid = QQid;
    }

    public void setWeiboid(String Weiboid) {
        this.Weiboid = Weiboid;
    }
}
