package com.example.loine.yd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageUtil {
    /**
     * 读取二维码图片。address is an http(s) or file: address. This runs on the service's worker
     * thread, where a network read is allowed. Returns null when the image cannot be read.
     */
    public static Bitmap getBitmap(String address){
        try (InputStream in = new URL(address).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("debug","读取二维码失败："+address, e);
            return null;
        }
    }
}
