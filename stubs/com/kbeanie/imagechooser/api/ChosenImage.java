// Stands in for the kbeanie image chooser library (com.kbeanie.imagechooser.api), which no
// registry serves: only what CameraActivity calls.
package com.kbeanie.imagechooser.api;

/**
 * A picked image as a file on the device.
 */
public class ChosenImage {

    private String filePathOriginal;

    public ChosenImage(String filePathOriginal) {
        this.filePathOriginal = filePathOriginal;
    }

    public String getFilePathOriginal() {
        return filePathOriginal;
    }
}
