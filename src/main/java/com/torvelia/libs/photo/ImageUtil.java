package com.torvelia.libs.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Bitmap helpers: rotation, sampled decoding and blur.
 */
public class ImageUtil {

    /**
     * @return the bitmap turned clockwise by the degrees; the same bitmap for 0, null for null
     */
    public static Bitmap rotateBitmap(Bitmap bm, int degrees) {
        if (bm == null) return null;
        if (degrees % 360 == 0) return bm;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }

    /**
     * Decodes the file, sampled down by powers of two until it fits maxWidth x maxHeight. Null
     * when it cannot be decoded.
     */
    public static Bitmap readBitmapFromFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
        int sample = 1;
        while (opts.outWidth / sample > maxWidth || opts.outHeight / sample > maxHeight) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Returns a blurred copy of the bitmap (RenderScript intrinsic blur, radius 1 to 25).
     */
    public static Bitmap renderScriptBlur(Context context, Bitmap bm, int radius) {
        Bitmap out = bm.copy(Bitmap.Config.ARGB_8888, true);
        RenderScript rs = RenderScript.create(context);
        try {
            Allocation input = Allocation.createFromBitmap(rs, out);
            Allocation output = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            blur.setRadius(Math.max(1, Math.min(25, radius)));
            blur.setInput(input);
            blur.forEach(output);
            output.copyTo(out);
            blur.destroy();
            output.destroy();
            input.destroy();
        } finally {
            rs.destroy();
        }
        return out;
    }
}
