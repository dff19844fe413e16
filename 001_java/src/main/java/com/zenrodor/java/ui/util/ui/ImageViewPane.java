/*
 * Wraps one ImageView in a region that resizes it to the region's size on every layout pass. The
 * property listener keeps the child list in step with the property by removing the old view and
 * adding the new one. layoutChildren then computes fit sizes from the image's aspect ratio and
 * places the view in the region.
 */
package com.zenrodor.java.ui.util.ui;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;

public class ImageViewPane extends Region{

    private ObjectProperty<ImageView> imageViewProperty = new SimpleObjectProperty<>();

    public ObjectProperty<ImageView> imageViewProperty() {
        return imageViewProperty;
    }

    public ImageView getImageView() {
        return imageViewProperty.get();
    }

    public void setImageView(final ImageView imageView) {
        this.imageViewProperty.set(imageView);
    }

    public ImageViewPane() {
        this(new ImageView());
    }

    @Override
    protected void layoutChildren() {
        final ImageView imageView = imageViewProperty.get();
        if (imageView != null && imageView.getImage() != null) {
            // default to a 16:9 aspect ratio
            double ratio = 1.78;
            try {
                ratio = imageView.getImage().getWidth() / imageView.getImage().getHeight();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Compares the region with a 16:9 frame. If width*0.56 reaches the height, the region
            // is at least that wide, so the width drives the fit. For example, 1000x500 gives 560
            // >= 500, so a 4:3 image gets fitWidth 1000 and fitHeight 750.
            double frameHeight = getWidth() * 0.56;

            if (frameHeight >= getHeight()) {
                imageView.setFitWidth(getWidth());
                imageView.setFitHeight(getWidth() / ratio);
            } else {
                imageView.setFitHeight(getHeight());
                imageView.setFitWidth(getHeight() * ratio);
            }
            layoutInArea(imageView, 0, 0, getWidth(), getHeight(), 0, HPos.RIGHT, VPos.CENTER);
        }
        super.layoutChildren();
    }

    public ImageViewPane(final ImageView imageView) {
        imageViewProperty.addListener(new ChangeListener<ImageView>() {
            @Override
            public void changed(ObservableValue<? extends ImageView> ov, ImageView oldIv, ImageView newIv) {
                final ObservableList<Node> children = getChildren();
                if (oldIv != null) {
                    children.remove(oldIv);
                }
                if (newIv != null) {
                    children.add(newIv);
                }
            }
        });
        // Set after the listener is attached so that the initial view is added as a child.
        imageViewProperty.set(imageView);
    }
}
