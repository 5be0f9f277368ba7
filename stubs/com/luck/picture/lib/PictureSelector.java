// Stand-in for the PictureSelector library (com.luck.picture.lib), which is not served: the members
// the screens call. openGallery asks the system's picker (ACTION_GET_CONTENT) for an image and
// openCamera the system's camera; forResult starts it with the screen's request code, and
// obtainMultipleResult turns the answer into a LocalMedia: cut to the aspect ratio and size given
// (enableCrop), then scaled into the compress size and saved at falling JPEG quality until it fits
// the size limit (compress), each written to the app's cache. The options that only shape the
// library's own picker screens are taken and change nothing here.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    /** The options of the last picker started; its answer is read with them. */
    private static Options last;
    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public Options openGallery(int mimeType) {
        return new Options(activity, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE));
    }

    public Options openCamera(int mimeType) {
        return new Options(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    /** The picked image, cut and compressed as the options of its start asked. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        Options o = last;
        try {
            Bitmap image;
            String path;
            if (data.getData() != null) {
                path = data.getData().toString();
                try (InputStream in = o.activity.getContentResolver().openInputStream(data.getData())) {
                    image = BitmapFactory.decodeStream(in);
                }
            } else {
                // the camera answers with its picture in the extras
                image = (Bitmap) data.getExtras().get("data");
                path = o.save(image, 100, "camera");
            }
            String cutPath = null;
            String compressPath = null;
            if (o.crop) {
                image = o.cut(image);
                cutPath = o.save(image, o.cropQuality, "cut");
            }
            if (o.compress) {
                float scale = Math.min(1f, Math.min((float) o.compressWidth / image.getWidth(), (float) o.compressHeight / image.getHeight()));
                image = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
                int quality = 90;
                while (quality > 10 && o.jpeg(image, quality).length > o.compressMaxKB * 1024) {
                    quality -= 10;
                }
                compressPath = o.save(image, quality, "compress");
            }
            List<LocalMedia> result = new ArrayList<>();
            result.add(new LocalMedia(path, cutPath, compressPath));
            return result;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Options {
        private final Activity activity;
        private final Intent intent;
        private boolean crop;
        private int aspectX;
        private int aspectY;
        private int cropWidth;
        private int cropHeight;
        private int cropQuality = 90;
        private boolean compress;
        private int compressMaxKB = Integer.MAX_VALUE / 1024;
        private int compressWidth = Integer.MAX_VALUE;
        private int compressHeight = Integer.MAX_VALUE;

        Options(Activity activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        public Options enableCrop(boolean enable) {
            crop = enable;
            return this;
        }

        public Options withAspectRatio(int x, int y) {
            aspectX = x;
            aspectY = y;
            return this;
        }

        public Options cropWH(int width, int height) {
            cropWidth = width;
            cropHeight = height;
            return this;
        }

        public Options cropCompressQuality(int quality) {
            cropQuality = quality;
            return this;
        }

        public Options compress(boolean enable) {
            compress = enable;
            return this;
        }

        public Options compressMaxKB(int kb) {
            compressMaxKB = kb;
            return this;
        }

        public Options compressWH(int width, int height) {
            compressWidth = width;
            compressHeight = height;
            return this;
        }

        public void forResult(int requestCode) {
            last = this;
            activity.startActivityForResult(intent, requestCode);
        }

        /** The largest middle part of the image in the aspect ratio, scaled to the crop size. */
        private Bitmap cut(Bitmap image) {
            if (aspectX > 0 && aspectY > 0) {
                int width = Math.min(image.getWidth(), image.getHeight() * aspectX / aspectY);
                int height = width * aspectY / aspectX;
                image = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
            }
            return cropWidth > 0 && cropHeight > 0 ? Bitmap.createScaledBitmap(image, cropWidth, cropHeight, true) : image;
        }

        private byte[] jpeg(Bitmap image, int quality) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
            return out.toByteArray();
        }

        private String save(Bitmap image, int quality, String name) throws IOException {
            File file = new File(activity.getCacheDir(), name + System.nanoTime() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg(image, quality));
            }
            return file.getPath();
        }

        // options of the library's own picker and crop screens: nothing to do with the system's
        public Options maxSelectNum(int count) { return this; }
        public Options minSelectNum(int count) { return this; }
        public Options imageSpanCount(int count) { return this; }
        public Options selectionMode(int mode) { return this; }
        public Options previewImage(boolean enable) { return this; }
        public Options compressGrade(int grade) { return this; }
        public Options compressMode(int mode) { return this; }
        public Options isCamera(boolean enable) { return this; }
        public Options isZoomAnim(boolean enable) { return this; }
        public Options sizeMultiplier(float multiplier) { return this; }
        public Options setOutputCameraPath(String path) { return this; }
        public Options glideOverride(int width, int height) { return this; }
        public Options hideBottomControls(boolean hide) { return this; }
        public Options freeStyleCropEnabled(boolean enable) { return this; }
        public Options circleDimmedLayer(boolean enable) { return this; }
        public Options showCropFrame(boolean show) { return this; }
        public Options showCropGrid(boolean show) { return this; }
        public Options openClickSound(boolean enable) { return this; }
        public Options selectionMedia(List<LocalMedia> media) { return this; }
        public Options previewEggs(boolean enable) { return this; }
        public Options rotateEnabled(boolean enable) { return this; }
        public Options scaleEnabled(boolean enable) { return this; }
    }
}
