package com.galtetia.premium.content;

/**
 * One card of the swipe deck: an image path and the text shown under it.
 */
public class Data {

    private String imagePath;
    private String description;

    public Data(String imagePath, String description) {
        this.imagePath = imagePath;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getImagePath() {
        return imagePath;
    }
}
