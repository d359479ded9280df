package com.fenvidex.model;

import java.util.ArrayList;

/**
 * The static pages, read by position: 0 Terms, 1 About us, 2 Contact, 3 Pricing.
 */
public class CMSResponse {

    ArrayList<Cms> cmsArrayList;

    public ArrayList<Cms> getCmsArrayList() {
        return cmsArrayList;
    }

    public static class Cms {

        String title;
        String description;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
}
