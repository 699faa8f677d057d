/*
 * Holds one titled group of photos with the grid adapter that shows them. The adapter is null
 * under the two-argument constructor until the album list adapter creates one and stores it here.
 */
package com.allarel.adapter;

import java.util.List;

public class AggregationAlbum {

    String title;
    List photos;
    /**
     * Reused across redraws of the album's row, so the grid keeps its check state when rows are
     * recycled.
     */
    AggregationAlbumGridAdapter photosAdapter;

    public AggregationAlbum(String title, List photos) {
        this.title=title;
        this.photos=photos;
    }

    public AggregationAlbum(String title, List photos, AggregationAlbumGridAdapter photosAdapter) {
        this(title, photos);
        this.photosAdapter = photosAdapter;
    }

    public List getPhotos() {
        return photos;
    }

    public AggregationAlbumGridAdapter getPhotosAdapter() {
        return photosAdapter;
    }

    public void setPhotosAdapter(AggregationAlbumGridAdapter photosAdapter) {
        this.photosAdapter = photosAdapter;
    }

    public String getTitle() {
        return title;
    }
}
