/*
 * Carries the list for the city picker: each City pairs the id sent on save with the name shown to
 * the user.
 */
package com.fenvidex.model;

import java.util.ArrayList;

public class CityResponse {

    ArrayList<City> cityArrayList;

    public ArrayList<City> getCityArrayList() {
        return cityArrayList;
    }

    public static class City {

        String city_id;
        String city_name;

        public String getCity_id() {
            return city_id;
        }

        public String getCity_name() {
            return city_name;
        }
    }
}
