package example.com.flutter_doctor.util;

import android.content.Context;
import android.os.Environment;

/**
 * Folders under the app's external files dir that the chat channel saves into. Each call returns
 * the path of a folder that exists: getExternalFilesDir creates it when it is missing.
 */
public class StoragePaths {

    public static String getVideoDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
    }

    public static String getFileDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString();
    }

    public static String getMessageFileDir(Context context) {
        return context.getExternalFilesDir("messageFile").toString();
    }
}
