package valmeMex.valmeMex.ImageEdit;

/**
 * This enum tells where the bitmap being edited came from.
 */
public enum ImageOrigin {
    /**
     * The image being edited came from the camera.
     */
    CAMERA,

    /**
     * The image being edited came from the android "files" app or any other file managing app like gallery.
     */
    NATIVE_STORAGE,

    /**
     * The image being edited came from a web address.
     */
    URL,

    /**
     * The image being edited is blank.
     */
    BLANK
}
