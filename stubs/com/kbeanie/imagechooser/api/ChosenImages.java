// Stands in for the kbeanie image chooser library (com.kbeanie.imagechooser.api), which no
// registry serves: only what CameraActivity calls (it names the type in onImagesChosen).
package com.kbeanie.imagechooser.api;

/**
 * Several picked images. This stand-in picks one image at a time, so it never makes one.
 */
public class ChosenImages {
}
