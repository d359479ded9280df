package com.fenvidex.model;

/**
 * Reply of sign-up, sign-in and profile update. The user's profile sits on the response itself.
 * "city" is the city name, "city_id" its id.
 */
public class SignUpResponse {

    boolean success;
    String message;
    String user_id;
    String fname;
    String lname;
    String mobile_no;
    String email;
    String city;
    String city_id;
    String image;
    String privacy;
    String general;
    String chat;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public String getMobile_no() {
        return mobile_no;
    }

    public String getEmail() {
        return email;
    }

    public String getCity() {
        return city;
    }

    public String getCity_id() {
        return city_id;
    }

    public String getImage() {
        return image;
    }

    public String getPrivacy() {
        return privacy;
    }

    public String getGeneral() {
        return general;
    }

    public String getChat() {
        return chat;
    }
}
