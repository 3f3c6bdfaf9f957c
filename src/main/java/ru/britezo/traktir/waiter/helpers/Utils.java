/*
 * Stateless static helpers: grid column sizing, list and array conversions, MD5 hex, exact decimal
 * arithmetic on floats, joining and splitting strings, a TCP reachability check, and conversion
 * from a BGR integer color to Android colors.
 */
package ru.britezo.traktir.waiter.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.GridView;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Utils {
    public static void setGridViewAutoFit(GridView gridView, int cellWidth) {
        gridView.setColumnWidth(cellWidth);
        gridView.setNumColumns(GridView.AUTO_FIT);
    }

    public static int measureCellWidth(Context context, int cellResId) {
        return context.getResources().getDimensionPixelSize(cellResId);
    }

    /**
     * Integer division rounds down, and any result below 1, including a zero or negative cell
     * width, becomes 1. For example, 1000 / 320 gives 3 and 200 / 320 gives 1.
     */
    public static int getColumnsNumber(int gridViewWidth, int cellWidthPixel) {
        int columnCount = 0;
        if (cellWidthPixel > 0) {
            columnCount = gridViewWidth / cellWidthPixel;
        }
        if (columnCount <= 0) {
            columnCount = 1;
        }
        return columnCount;
    }

    public static long[] toPrimitive(List<Long> array) {
        long[] prim = new long[array.size()];
        for (int i = 0; i < array.size(); i++) {
            // Unboxing throws on a null element.
            prim[i] = array.get(i);
        }
        return prim;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    public static String toMd5(String stringToEncode) {
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // on devices with different defaults.
            md.update(stringToEncode.getBytes());

            byte byteData[] = md.digest();

            //convert the bytes to hex format
            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                // Masking gives 0..255 and the loop pads to two digits, so byte 0x0A becomes "0a"
                // and a digest becomes 32 lowercase hex chars.
                String hex = Integer.toHexString(aByteData & 0xff);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If MD5 is unavailable, the result is "".
            result = "";
        }
        return result;
    }

    public static boolean isRemainderZero(float dividend, float divisor) {
        BigDecimal remainder = getRemainder(dividend, divisor);
        return remainder.compareTo(BigDecimal.ZERO)==0;
    }

    public static BigDecimal getRemainder(float dividend, float divisor) {
        // Building from the float's printed text keeps the decimal as shown, not the binary value.
        // For example, 0.9 rem 0.3 gives 0.0, so isRemainderZero is true. A zero divisor throws
        // ArithmeticException.
        BigDecimal bDividend = new BigDecimal(""+dividend);
        BigDecimal bDivisor = new BigDecimal(""+divisor);
        return bDividend.remainder(bDivisor);
    }

    public static BigDecimal divideInteger(float dividend, float divisor) {
        BigDecimal bDividend = new BigDecimal(""+dividend);
        BigDecimal bDivisor = new BigDecimal(""+divisor);
        // get the quotient
        BigDecimal quotient = bDividend.divide(bDivisor, BigDecimal.ROUND_FLOOR);
        // round down to an integer
        quotient = quotient.setScale(0, BigDecimal.ROUND_DOWN);
        return quotient;
    }

    public static String join(Iterable collection, CharSequence separator) {
        return TextUtils.join(separator, collection);
    }

    public static String join(Object[] array, CharSequence separator) {
        return TextUtils.join(separator, array);
    }

    public static String join(long[] array, CharSequence separator) {
        String result = "";
        // For example, {1, 2, 3} with "," gives "1,2,3", and an empty array gives "".
        for(int i = 0; i < array.length; i++) {
            result += array[i];
            if (i != array.length-1) {
                result += separator;
            }
        }
        return result;
    }

    public static long[] toLongArray(String stringPattern, String separator) {
        // The separator is a regex, so "." or "|" must be escaped. Trailing empty pieces are
        // dropped. Unparsable pieces are logged and left as 0, e.g. "1,x,3" gives {1, 0, 3}. An
        // empty text gives an empty array.
        String[] stringArray = stringPattern.isEmpty() ? new String[0] : stringPattern.split(separator);
        long[] longArray = new long[stringArray.length];

        for (int i = 0; i < stringArray.length; i++) {
            try {
                longArray[i] = Long.parseLong(stringArray[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return longArray;
    }

    public static List<Integer> toList(int[] intArray) {
        List<Integer> listResult = new ArrayList<>(intArray.length);
        for (int anIntArray : intArray) {
            listResult.add(anIntArray);
        }

        return listResult;
    }

    public static String combineFilePath(String filePath, String fileName) {
        return new File(filePath, fileName).getAbsolutePath();
    }

    public static boolean isPortOpen(final String ip, final int port) {
        boolean connected = false;
        Socket s;
        try {
            // This connect blocks and sets no timeout, so it must run off the main thread, where
            // Android throws NetworkOnMainThreadException. Any IOException, including an unknown
            // host, yields false.
            s = new Socket(ip, port);
            connected = true;
            s.close();
        } catch (IOException e) {
        }
        return connected;
    }

    public static boolean isEmpty(final Collection collection) {
        return collection == null || collection.isEmpty();
    }

    @NonNull
    public static String substring(@Nullable final String str, final int start, final int end) {
        // Never returns null. Null input or out-of-range indices give "" instead of an exception;
        // for example, ("abc", 1, 5) gives "".
        String result = "";

        if (str != null) {
            try {
                result = str.substring(start, end);
            } catch (Exception e) {

            }
        }

        return result;
    }

    public static long longPow(long value, int deg) {
        long res = 1;
        // A deg of 0 or less gives 1. For example, (10, 3) gives 1000. Results past the long range
        // wrap silently.
        for (int i = 0; i < deg; i++) {
            res *= value;
        }
        return res;
    }

    public static void requestPermission(Activity activity, final int requestId, final String... permissions) {
        // The result arrives in the activity's onRequestPermissionsResult with requestId.
        ActivityCompat.requestPermissions(activity, permissions, requestId);
    }

    /**
     * Преобразует цвет из формата BGR (0x00BBGGRR) в RGB
     *
     * @param color цвет
     */
    public static int getColorTraktir(final int color) {
        // For example, 0x123456 gives red 0x56, green 0x34 and blue 0x12. Color.rgb makes it
        // opaque, giving 0xFF563412.
        int blue = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int red = (color) & 0xFF;
        return Color.rgb(red, green, blue);
    }

    /**
     * Преобразует цвет из RGB в ARGB, с учетом того что в шестнадцатеричном формате ARGB фоматируется как «#AARRGGBB, в данном представлении альфа канал = Ff всегда
     *
     * @param color цвет
     */
    public static int getColor(final int color) {
        // The top byte is dropped before parsing, so 0x80112233 gives "#112233", which becomes
        // 0xFF112233.
        return Color.parseColor(String.format("#%06X", 0xFFFFFF & color));
    }
}
