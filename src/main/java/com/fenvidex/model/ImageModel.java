/*
 * Pairs an image string with a boolean status flag, with a plain getter and setter for each field.
 */
package com.fenvidex.model;

public class ImageModel {

    String image;
    boolean image_status;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isImage_status() {
        return image_status;
    }

    public void setImage_status(boolean image_status) {
        this.image_status = image_status;
    }
}
