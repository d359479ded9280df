package com.fenvidex.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Products of a list or of one detail. A Product travels between screens as a Serializable extra;
 * a ProductImage built on the client (the video page) keeps a reference to its ProductResponse,
 * so the outer classes are Serializable as well.
 */
public class ProductResponse implements Serializable {

    boolean success;
    ArrayList<Product> productArrayList;

    public boolean isSuccess() {
        return success;
    }

    public ArrayList<Product> getProductArrayList() {
        return productArrayList;
    }

    public class Product implements Serializable {

        String product_id;
        String product_name;
        String price;
        String description;
        String product_date;
        String city_id;
        String city_name;
        /** The product's own category. */
        String cat_id;
        String cat_name;
        /** The parent of cat_id. */
        String cat_sub_id;
        String cat_sub_name;
        String video;
        String video_thumb;
        ArrayList<ProductImage> imageArrayList;
        ProductSeller productSeller;
        /** Client only: an ad placeholder in a product list, with its link and banner. */
        boolean ads;
        String url;
        String image;

        public String getProduct_id() {
            return product_id;
        }

        public String getProduct_name() {
            return product_name;
        }

        public String getPrice() {
            return price;
        }

        public String getDescription() {
            return description;
        }

        public String getProduct_date() {
            return product_date;
        }

        public String getCity_id() {
            return city_id;
        }

        public String getCity_name() {
            return city_name;
        }

        public String getCat_id() {
            return cat_id;
        }

        public String getCat_name() {
            return cat_name;
        }

        public String getCat_sub_id() {
            return cat_sub_id;
        }

        public String getCat_sub_name() {
            return cat_sub_name;
        }

        public String getVideo() {
            return video;
        }

        public String getVideo_thumb() {
            return video_thumb;
        }

        public ArrayList<ProductImage> getImageArrayList() {
            return imageArrayList;
        }

        public ProductSeller getProductSeller() {
            return productSeller;
        }

        public boolean isAds() {
            return ads;
        }

        public void setAds(boolean ads) {
            this.ads = ads;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public class ProductImage implements Serializable {

            String image_id;
            String image;
            /** "1" for the featured image, else "0". */
            String flag;
            /** Client only, and deliberately not transient: they must survive an Intent. */
            boolean url;
            boolean videoImage;
            String videoString;

            public String getImage_id() {
                return image_id;
            }

            public String getImage() {
                return image;
            }

            public void setImage(String image) {
                this.image = image;
            }

            public String getFlag() {
                return flag;
            }

            public void setFlag(String flag) {
                this.flag = flag;
            }

            /** True for an image already on the server, false for a local file. */
            public boolean isUrl() {
                return url;
            }

            public void setUrl(boolean url) {
                this.url = url;
            }

            public boolean isVideoImage() {
                return videoImage;
            }

            public void setVideoImage(boolean videoImage) {
                this.videoImage = videoImage;
            }

            public String getVideoString() {
                return videoString;
            }

            public void setVideoString(String videoString) {
                this.videoString = videoString;
            }
        }
    }

    public static class ProductSeller implements Serializable {

        String sellerId;
        String fname;
        String lname;
        String mobile;
        /** "1" when the seller shows the mobile number. */
        String privacy;

        public String getSellerId() {
            return sellerId;
        }

        public String getFname() {
            return fname;
        }

        public String getLname() {
            return lname;
        }

        public String getMobile() {
            return mobile;
        }

        public String getPrivacy() {
            return privacy;
        }
    }
}
