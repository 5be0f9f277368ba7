package com.CloudGarden.CloudGardenPlus.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a firmware file into the app's files folder. Runs on the caller's thread, so it is
 * called from a worker thread.
 */
public class FirmwareDownloader {

    /** Told the share of the file received so far, in percent. */
    public abstract class ProgressListener {
        public abstract void onProgress(int percent);
    }

    private final String url;
    private final Context context;

    public FirmwareDownloader(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    /** Saves the file at url as filesDir/dir/fileName; 1 when it arrived whole, else 0. */
    public int download(String dir, String fileName, ProgressListener listener) {
        File folder = new File(context.getFilesDir(), dir);
        File file = new File(folder, fileName);
        try {
            folder.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return 0;
            }
            long length = connection.getContentLengthLong();
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    if (length > 0) {
                        listener.onProgress((int) (received * 100 / length));
                    }
                }
            }
            return length < 0 || received == length ? 1 : 0;
        } catch (Exception e) {
            file.delete();
            return 0;
        }
    }
}
