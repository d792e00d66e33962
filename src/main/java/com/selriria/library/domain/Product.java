/*
 * Product listing with title, description, brand, price, an image link and an optional Bitmap. The
 * text fields have getters only, and the bitmap has both a getter and a setter. hasData reports
 * whether any text field has been filled in.
 */
package com.selriria.library.domain;

import android.graphics.Bitmap;

public class Product {
    String title;
    String description;
    String brand;
    String price;
    String image_link;
    Bitmap bmImg;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getBrand() {
        return brand;
    }

    public String getPrice() {
        return price;
    }

    public String getImage_link() {
        return image_link;
    }

    @Override
    public String toString() {
        // Shows the image as its pixel width, or as "no image" when there is no bitmap.
        return title + ", " + description + ", " + brand + ", " + price + ", " + image_link + ", " + ((bmImg == null) ? "no image" : "" + bmImg.getWidth());
    }

    public Bitmap getBmImg() {
        return bmImg;
    }

    public void setBmImg(Bitmap bmImg) {
        this.bmImg = bmImg;
    }

    public boolean hasData() {
        // True when any of the five text fields is non-null, even if that value is an empty
        // string. The bitmap is not considered.
        return ((title != null) || (description != null) || (brand != null) || (price != null) || (image_link != null));
    }
}
