/*
 * Static helpers for file access: building common directory paths, creating folders, writing
 * Base64 text to a file as raw bytes, testing existence, and listing one folder's files as a JSON
 * array of names.
 */
package www.vscomm.net.file;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;

public class FileUtils {
    public static String cameraDirectory() {
        // Resolves under the shared external storage root, not the app's private files directory.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera";
    }
    public static String filesDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Creates every missing parent. An existing path, even a plain file, is only logged.
     */
    public static void makeDirs(String dir) {
        File file = new File(dir);
        Log.e("makePath", dir);

        if (!file.exists()) {
            boolean ok = file.mkdirs();
            Log.e("makePath==>", dir + "=" + ok);
        } else {
            Log.e("makePath==>", dir + "= exist");
        }
    }


    /**
     * Looks only at the direct children of dir and skips subfolders. "*" takes every file; any
     * other ext must be a case-sensitive suffix shorter than the name, so for ".jpg" the file
     * "a.jpg" is listed but a file named ".jpg" is not. An exception stops the scan and keeps the
     * names found so far.
     */
    static void collectFiles(JSONArray list, File dir, String ext) {
        Log.e("enumFiles", ext);
        if (dir != null && dir.exists()) {
            Log.e("enumFiles", "isDirectory=" + dir.listFiles());
            try {

                for (File f : dir.listFiles()) {
                    if (f.isDirectory()) {
                        continue;
                    }

                    String name = f.getName();

                    if (ext.equals("*")) {
                        list.put(name);
                    } else if (name.length() > ext.length()
                            && name.substring(name.length() - ext.length()).equals(ext)) {
                        list.put(name);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static boolean writeFile(String path, String data) {
        File file = new File(path);

        // The decoded bytes replace any existing content of the file.
        byte[] baseBuf = org.apache.commons.codec.binary.Base64.decodeBase64(data.getBytes());

        try (FileOutputStream writer = new FileOutputStream(file)) {
            writer.write(baseBuf, 0, baseBuf.length);
        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns "[]" when the folder is missing or nothing matches.
     */
    public static String listFilesAsJson(String dir_, String ext_) {
        JSONArray list = new JSONArray();
        File dir = new File(dir_);
        FileUtils.collectFiles(list, dir, ext_);

        return list.toString();
    }

    /**
     * True for folders as well as files.
     */
    public static boolean fileExists(String path) {
        File f = new File(path);
        if (f.exists()) {
            return true;
        }
        return false;
    }
}
