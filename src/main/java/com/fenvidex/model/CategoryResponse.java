package com.fenvidex.model;

import java.util.ArrayList;

/**
 * Categories and sub-categories. Category is an inner class because AddAdvertiseActivity builds
 * its own entries with categoryResponse.new Category().
 */
public class CategoryResponse {

    ArrayList<Category> categoryArrayList;

    public ArrayList<Category> getCategoryArrayList() {
        return categoryArrayList;
    }

    public class Category {

        String categoryId;
        String title;
        String image;
        /** "1" when the category has sub-categories. */
        String is_sub;

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getImage() {
            return image;
        }

        public String getIs_sub() {
            return is_sub;
        }
    }
}
