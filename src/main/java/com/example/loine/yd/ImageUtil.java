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
     * thread, where a network read is allowed. An image that cannot be read or decoded gives a
     * blank 180 × 180 one, so the ticket still prints with its QR block left empty.
     */
    public static Bitmap getBitmap(String address){
        try (InputStream in = new URL(address).openStream()) {
            Bitmap img = BitmapFactory.decodeStream(in);
            if (img != null) {
                return img;
            }
        } catch (IOException e) {
            Log.e("debug","读取二维码失败："+address, e);
        }
        return Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
    }
}
