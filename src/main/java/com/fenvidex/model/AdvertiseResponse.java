/*
 * Holds the parsed advertisement reply: a success flag and a list of Advertise entries. Every
 * entry field, dates and status included, is kept as the server's string and exposed through
 * getters only.
 */
package com.fenvidex.model;

import java.util.ArrayList;

public class AdvertiseResponse {

    boolean success;
    /**
     * Read only through its getter.
     */
    ArrayList<Advertise> advertiseArrayList;

    public boolean isSuccess() {
        return success;
    }

    public ArrayList<Advertise> getAdvertiseArrayList() {
        return advertiseArrayList;
    }

    public static class Advertise {

        String advertise_id;
        /** "1" home page, "2" product page. */
        String advertise_type;
        String cat_id;
        String cat_name;
        String url;
        String image;
        /**
         * The start and end dates stay raw strings; nothing here parses or compares them.
         */
        String start_date;
        String end_date;
        String status;

        public String getAdvertise_id() {
            return advertise_id;
        }

        public String getAdvertise_type() {
            return advertise_type;
        }

        public String getCat_id() {
            return cat_id;
        }

        public String getCat_name() {
            return cat_name;
        }

        public String getUrl() {
            return url;
        }

        public String getImage() {
            return image;
        }

        public String getStart_date() {
            return start_date;
        }

        public String getEnd_date() {
            return end_date;
        }

        public String getStatus() {
            return status;
        }
    }
}
