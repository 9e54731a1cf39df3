/*
 * Draws text at the lower right of a mutable ARGB_8888 copy, leaving the source bitmap untouched.
 */
package com.talvevia.yjtshare.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ImageUtil {

    /**
     * 在图片右下角绘制文字，返回新图片
     *
     * @param size 文字大小，单位dp
     */
    public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text, int size, int color, int paddingRight, int paddingBottom) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size * density);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // Padding is in dp scaled by density, and y is the text baseline. Example: density 2,
        // width 400, text 60 px wide and paddingRight 10 give x = 400 - 60 - 20 = 320.
        canvas.drawText(text, result.getWidth() - bounds.width() - paddingRight * density,
                result.getHeight() - paddingBottom * density, paint);
        return result;
    }
}
