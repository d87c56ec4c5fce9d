package com.zalrebex.zangj.model;

/**
 * An avatar with what it was made from: the image, whether it is a real photo, and the name.
 */
public class AvatarResult<A, B, C> {
    private final A image;
    private final B realPhoto;
    private final C name;

    public AvatarResult(A image, B realPhoto, C name) {
        this.image = image;
        this.realPhoto = realPhoto;
        this.name = name;
    }
}
