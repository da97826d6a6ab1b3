/*
 * Stand-in for GalleryFinal's photo result (see GalleryFinal): the chosen photo's path.
 */
package cn.finalteam.galleryfinal.model;

import java.io.Serializable;

/**
 * Holds only the path; GalleryFinal's PhotoInfo holds further fields.
 */
public class PhotoInfo implements Serializable {

    private String photoPath;

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }
}
