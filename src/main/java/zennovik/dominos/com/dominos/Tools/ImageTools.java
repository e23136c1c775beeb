package zennovik.dominos.com.dominos.Tools;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prepares the picked profile photo for upload: scales it down, keeps it as a file and reads that
 * file back as Base64 text.
 */
public class ImageTools {

    // The longest side of the scaled photo, in pixels.
    private static final int MAX_SIZE = 512;
    private static final String PHOTO_FILE_NAME = "profile_photo.jpg";

    Activity context;

    public ImageTools(Activity context) {
        this.context = context;
    }

    /**
     * Decodes the image behind imageUri and scales it so its longest side is at most MAX_SIZE,
     * keeping the proportions. Throws IOException when the Uri cannot be read as an image.
     */
    public static Bitmap scaleImage(Context context, Uri imageUri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
        if (inputStream == null) {
            throw new IOException("No se pudo abrir la imagen.");
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } finally {
            inputStream.close();
        }
        if (bitmap == null) {
            throw new IOException("No se pudo leer la imagen.");
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= MAX_SIZE && height <= MAX_SIZE) {
            return bitmap;
        }
        float ratio = Math.min((float) MAX_SIZE / width, (float) MAX_SIZE / height);
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Saves the bitmap as a JPEG in the app's cache folder and returns a file: Uri for it. Each
     * call replaces the previous photo.
     */
    public Uri getImageUri(Context context, Bitmap bitmap) throws IOException {
        File file = new File(context.getCacheDir(), PHOTO_FILE_NAME);
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        } finally {
            outputStream.close();
        }
        return Uri.fromFile(file);
    }

    /**
     * The file path behind the Uri: the path itself for a file: Uri, otherwise the media DATA
     * column when the content provider answers. Null when neither gives a path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        if (ContentResolver.SCHEME_FILE.equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex != -1 && cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Reads the file at path and returns its bytes as Base64 text, or null when there is no path.
     */
    public String imageToBase64(String path) throws IOException {
        if (path == null) {
            return null;
        }
        FileInputStream inputStream = new FileInputStream(path);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }
}
