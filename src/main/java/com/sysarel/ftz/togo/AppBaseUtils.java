/*
 * Two static helpers: one reads a decoded query parameter from a URL through Uri, and the other
 * shows a short toast in the given context.
 */
package com.sysarel.ftz.togo;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

public class AppBaseUtils {

    /**
     * 取 url 中参数 name 的值（已解码）
     */
    public static String getValueByName(String url, String name) {
        return Uri.parse(url).getQueryParameter(name);
    }

    public static void toastShow(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
