// Stand-in for the payment library's properties-file store, outside code that can't be had here.
package cn.m4399.recharge.utils.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A java.util.Properties file at &lt;files dir&gt;/dir/name, loaded and saved on each call.
 */
public class PropertyUtils {
    private final File file;

    public PropertyUtils(Context context, String dir, String name) {
        this.file = new File(new File(context.getFilesDir(), dir), name);
    }

    public String getProperty(String key) {
        return load().getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return load().getProperty(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        Properties props = load();
        props.setProperty(key, value);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            SdkLog.e("Unable to save %s: %s", file, e.getMessage());
        }
    }

    private Properties load() {
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                SdkLog.e("Unable to read %s: %s", file, e.getMessage());
            }
        }
        return props;
    }
}
