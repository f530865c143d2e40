/*
 * Reads a JavaScript file from the assets' js folder as UTF-8 text, re-adding a newline after each
 * line, and can fill numbered placeholders in it. Both load methods return null when there is no
 * context or the file cannot be read.
 */
package jp.ne.gallenor.lib.helpers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.ne.gallenor.lib.utils.LogUtils;

public class JavaScriptHelper {
    public Context context;

    public JavaScriptHelper(Context context) {
        this.context = context;
    }

    public final String load(String filename, String[] params) {
        LogUtils.dMethodName();

        String scriptsource = load(filename);
        if (scriptsource != null) {
            // Each params[i] replaces every "{i}" in turn; for example, params {"a","b"} turn
            // "f({0},{1})" into "f(a,b)". Because the passes run in order, a "{1}" inside the
            // value inserted at step 0 is replaced again at step 1.
            for (int i = 0; i < params.length; i++) {
                // replace {0} to {N} to param value
                scriptsource = scriptsource.replace("{" + i + "}", params[i]);
            }
        }

        return scriptsource;
    }

    public final String load(String filename) {
        LogUtils.dMethodName();

        if (context == null) return null;
        AssetManager as = context.getResources().getAssets();

        try {
            InputStream in = as.open("js/" + filename);
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder readText = new StringBuilder();
                String text;

                while ((text = br.readLine()) != null) {
                    readText.append(text + "\n");
                }

                return readText.toString();
            } finally {
                if (br != null) br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
