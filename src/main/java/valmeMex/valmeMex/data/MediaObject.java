package valmeMex.valmeMex.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's arguments for one photo, video or file request, plus the token of the media it
 * produced. Parcelable so a pending request survives the activity being recreated while the
 * camera or picker is open.
 */
public class MediaObject implements Parcelable {

    private static final String CALLBACK_KEY = "callback";
    private static final String GALLERY_ENABLED_KEY = "galleryEnabled";
    private static final String EXPOSE_TO_GALLERY_KEY = "exposeToGallery";
    private static final String ALLOW_IMAGE_MARKUP_KEY = "allowImageMarkup";
    private static final String SKIP_REMOTE_UPLOAD_KEY = "skipRemoteUpload";
    private static final String PHOTO_WIDTH_KEY = "photoWidth";
    private static final String DRZ_ZONE_KEY = "drzZone";

    private static final String DEFAULT_DRZ_ZONE = "GLOBAL";

    /** JavaScript to run when the media is ready; {0} (and {1} for files) are filled in. */
    public String JSCallback;
    /**
     * Not read from the page's JSON; null until set, and carried through the Parcel.
     */
    public String mediaToken;
    public boolean galleryEnabled;
    public boolean exposeToGallery;
    public boolean allowImageMarkup;
    public boolean skipRemoteUpload;
    /** Width to scale photos down to; 0 or less keeps the original size. */
    public int photoWidth;
    /**
     * The initializer runs before either constructor body, so both start from GLOBAL. The Parcel
     * constructor then overwrites it with whatever was written.
     */
    public String drzZone = DEFAULT_DRZ_ZONE;

    /**
     * Reads the page's JSON arguments. Absent keys keep their defaults: no callback, false flags,
     * width 0 and the GLOBAL zone.
     *
     * @throws JSONException when json is not a JSON object
     */
    public MediaObject(String json) throws JSONException {
        JSONObject args = new JSONObject(json);
        // isNull treats both a missing key and JSON null as absent. Either leaves JSCallback null
        // rather than the text that getString gives for JSON null.
        JSCallback = args.isNull(CALLBACK_KEY) ? null : args.getString(CALLBACK_KEY);
        galleryEnabled = args.optBoolean(GALLERY_ENABLED_KEY, false);
        exposeToGallery = args.optBoolean(EXPOSE_TO_GALLERY_KEY, false);
        allowImageMarkup = args.optBoolean(ALLOW_IMAGE_MARKUP_KEY, false);
        skipRemoteUpload = args.optBoolean(SKIP_REMOTE_UPLOAD_KEY, false);
        // optInt also takes numeric strings and truncates, e.g. "800.7" gives 800. A non-numeric
        // value gives 0, which keeps the original size.
        photoWidth = args.optInt(PHOTO_WIDTH_KEY, 0);
        // A present zone replaces GLOBAL; JSON null keeps it.
        if (!args.isNull(DRZ_ZONE_KEY)) {
            drzZone = args.getString(DRZ_ZONE_KEY);
        }
    }

    /**
     * The form used for files, which carry only a callback and a zone.
     */
    public MediaObject(String callback, boolean galleryEnabled, String drzZone) {
        this.JSCallback = callback;
        this.galleryEnabled = galleryEnabled;
        if (drzZone != null) {
            this.drzZone = drzZone;
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Change both together or the
     * values shift into the wrong fields.
     */
    protected MediaObject(Parcel in) {
        JSCallback = in.readString();
        mediaToken = in.readString();
        galleryEnabled = in.readByte() != 0;
        exposeToGallery = in.readByte() != 0;
        allowImageMarkup = in.readByte() != 0;
        skipRemoteUpload = in.readByte() != 0;
        photoWidth = in.readInt();
        drzZone = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JSCallback);
        dest.writeString(mediaToken);
        // Each boolean is one byte, 1 or 0. Any non-zero byte reads back as true.
        dest.writeByte((byte) (galleryEnabled ? 1 : 0));
        dest.writeByte((byte) (exposeToGallery ? 1 : 0));
        dest.writeByte((byte) (allowImageMarkup ? 1 : 0));
        dest.writeByte((byte) (skipRemoteUpload ? 1 : 0));
        dest.writeInt(photoWidth);
        dest.writeString(drzZone);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaObject> CREATOR = new Creator<MediaObject>() {
        @Override
        public MediaObject createFromParcel(Parcel in) {
            return new MediaObject(in);
        }

        @Override
        public MediaObject[] newArray(int size) {
            return new MediaObject[size];
        }
    };
}
