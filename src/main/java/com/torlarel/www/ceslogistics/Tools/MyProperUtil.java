package com.torlarel.www.ceslogistics.Tools;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class MyProperUtil {
    /**
     * Loads assets/config.properties, the app's one properties file. name is the key the caller
     * will read and does not choose the file.
     */
    public static Properties getProperties(Context context, String name) {
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open("config.properties");
            properties.load(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }
}
