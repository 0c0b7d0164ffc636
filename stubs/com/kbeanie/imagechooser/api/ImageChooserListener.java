// Stands in for the kbeanie image chooser library (com.kbeanie.imagechooser.api), which no
// registry serves: only what CameraActivity calls.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onError(String reason);

    void onImagesChosen(ChosenImages images);
}
