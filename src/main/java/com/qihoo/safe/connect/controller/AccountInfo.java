/*
 * Holds a signed-in account's profile fields. Anyone may read them, but only this package and
 * subclasses can set them, except the email, whose setter is public. Each field starts out null or
 * false until a setter fills it. The two derived getters build a display contact: the phone
 * number, prefixed with "+" and the country code when one is known, or the email when no phone
 * number is set.
 */
package com.qihoo.safe.connect.controller;

import android.graphics.drawable.Drawable;

public class AccountInfo {
    private String token = null;
    private String email = null;
    private String phoneNumber = null;
    private String countryCode = null;
    private String nickname = null;
    private Drawable avatar = null;
    private String accountName = null;
    private boolean verified;

    public AccountInfo() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    protected void setToken(String token) {
        this.token = token;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    protected void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Drawable getAvatar() {
        return avatar;
    }

    protected void setAvatar(Drawable avatar) {
        this.avatar = avatar;
    }

    public String getAccountName() {
        return accountName;
    }

    protected void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getNickname() {
        return nickname;
    }

    protected void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCountryCode() {
        return countryCode;
    }

    protected void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isVerified() {
        return verified;
    }

    protected void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * Example: countryCode "86" and phoneNumber "1234" give "+861234". A null country code returns
     * phoneNumber unchanged, and that may itself be null.
     */
    public String getFullPhoneNumber() {
        return countryCode == null ? phoneNumber : ("+" + countryCode + phoneNumber);
    }

    /**
     * Prefers the phone number over the email; when both phone number and email are null it
     * returns null.
     */
    public String getContact() {
        return phoneNumber == null ? email : getFullPhoneNumber();
    }

}
