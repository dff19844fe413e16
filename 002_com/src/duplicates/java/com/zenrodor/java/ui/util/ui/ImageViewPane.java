/*
 * Region that hosts one ImageView and, on each layout pass, sizes it to the largest box with the
 * image's width-to-height ratio that fits inside the region. The imageView property is the single
 * source of truth: a listener installed in the constructor mirrors every change of it into the
 * child list, and layoutChildren reads it to size and place the view.
 */
package com.zenrodor.java.ui.util.ui;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;

public class ImageViewPane extends Region {
    private ObjectProperty<ImageView> imageViewProperty = new SimpleObjectProperty<ImageView>();

    public ObjectProperty<ImageView> imageViewProperty() {
        return imageViewProperty;
    }
    public ImageView getImageView() {
        return (ImageView) imageViewProperty.get();
    }
    public void setImageView(ImageView imageView) {
        imageViewProperty.set(imageView);
    }

    public ImageViewPane() {
        this(new ImageView());
    }

    public ImageViewPane(ImageView imageView) {

        // Registered before the initial set below so that the first view is added as a child; a
        // swap removes the old node first, so only the current view stays among the children.
        imageViewProperty.addListener(new ChangeListener<ImageView>() {
            @Override
            public void changed(ObservableValue<? extends ImageView> o, ImageView oldNode, ImageView newNode) {
                if (oldNode != null) {
                    getChildren().remove(oldNode);
                }

                if (newNode != null) {
                    getChildren().add(newNode);
                }
            }
        });

        imageViewProperty.set(imageView);
    }

    @Override
    protected void layoutChildren() {
        ImageView imageView = imageViewProperty.get();

        if (imageView != null && imageView.getImage() != null) {
            // fallback aspect ratio if the image size cannot be read
            double imageRatio = 1.58;
            try {
                imageRatio = imageView.getImage().getWidth() / imageView.getImage().getHeight();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // Fits by width when the matching height fits, e.g. a 300x200 pane with a ratio of 2.0
            // gives 300x150; a 300x100 pane fails this test and gets height 100, width 200.
            if (getWidth() / imageRatio <= getHeight()) {

                imageView.setFitWidth(getWidth());
                imageView.setFitHeight(getWidth() / imageRatio);
            } else {
                imageView.setFitHeight(getHeight());
                imageView.setFitWidth(getHeight() * imageRatio);
            }
            // The fitted view is placed right-aligned and vertically centred within the whole
            // region.
            layoutInArea(imageView, 0, 0, getWidth(), getHeight(), 0, HPos.RIGHT, VPos.CENTER);
        }
        super.layoutChildren();
    }
}
