package com.fenvidex.model;

import java.util.ArrayList;

/**
 * Chat threads of a user, one User per thread.
 */
public class UserResponse {

    ArrayList<User> userArrayList;

    public ArrayList<User> getUserArrayList() {
        return userArrayList;
    }

    public static class User {

        /** The other party's user id. */
        String id;
        String name;
        /** Product name. */
        String pname;
        /** Product id. */
        String product;
        String image;
        /** "buyer" or "seller": the user's role in the thread. */
        String flage;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPname() {
            return pname;
        }

        public String getProduct() {
            return product;
        }

        public String getImage() {
            return image;
        }

        public String getFlage() {
            return flage;
        }
    }
}
