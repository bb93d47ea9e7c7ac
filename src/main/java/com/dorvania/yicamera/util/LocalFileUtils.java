/*
 * Copies, moves, deletes and creates files and directories by path. The public copy methods
 * discard the success flag of their private checked versions, and moveDirectory relies on that
 * flag to delete the source only after a fully successful copy. Directory copying recurses: each
 * subdirectory goes to a same-named subdirectory of the destination, and plain files go through
 * copyFileChecked and createFile. Errors are printed and turned into false or null rather than
 * thrown.
 */
package com.dorvania.yicamera.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class LocalFileUtils {

    public static void copyDirectory(String srcPath, String destPath) {
        copyDirectoryChecked(srcPath, destPath);
    }

    private static boolean copyDirectoryChecked(String srcPath, String destPath) {
        if (srcPath == null || srcPath.length() == 0) {
            return false;
        }
        if (destPath == null || destPath.length() == 0) {
            return false;
        }
        try {
            File temp = new File(srcPath);
            // A source that doesn't exist counts as success, with nothing copied.
            if (!(temp.exists() || temp.isDirectory())) {
                return true;
            }
            File[] files = temp.listFiles();
            // listFiles returns null when the source is a plain file or can't be read, which gives
            // false; an empty directory gives true without creating the destination.
            if (files == null || files.length == 0) {
                return files != null;
            }
            File target = new File(destPath);
            target.mkdirs();
            // Using &= keeps copying the remaining entries after a failure but still reports false
            // at the end.
            boolean ok = true;
            for (File one : files) {
                if (one.isDirectory()) {
                    ok &= copyDirectoryChecked(one.getPath(), destPath + "/" + one.getName());
                } else {
                    ok &= copyFileChecked(one.getPath(), destPath);
                }
            }
            return ok;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyFile(String srcFile, String destDir) {
        copyFileChecked(srcFile, destDir);
    }

    private static boolean copyFileChecked(String srcFile, String destDir) {
        if (srcFile == null || srcFile.length() == 0) {
            return false;
        }
        try {
            File temp = new File(srcFile);
            if (!(temp.exists())) {
                return false;
            }
            // A null or empty destDir leads to an exception here or in opening the stream, and the
            // catch turns it into false.
            File destDirFile = new File(destDir);
            if (!(destDirFile.exists())) {
                destDirFile.mkdirs();
            }
            File outFile = createFile(destDir, temp.getName());
            // An existing file of the same name is truncated and overwritten; try-with-resources
            // closes both streams even when a read or write fails.
            try (InputStream in = new FileInputStream(temp);
                 FileOutputStream out = new FileOutputStream(outFile)) {
                byte[] buf = new byte[4096];
                int length;
                while ((length = in.read(buf)) != -1) {
                    out.write(buf, 0, length);
                }
                out.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes a plain file, but for a directory deletes only its contents, recursing into
     * subdirectories; the directory itself is kept.
     */
    public static void deleteFileOrChildren(File workDirectory) {
        if (workDirectory == null || !workDirectory.exists()) {
            return;
        }
        if (workDirectory.isDirectory()) {
            File[] children = workDirectory.listFiles();
            if (children != null) {
                for (File f : children) {
                    // Each child is first renamed to its absolute path with the current time in
                    // milliseconds appended, then deleted under that new name.
                    File file = new File(f.getAbsolutePath() + System.currentTimeMillis());
                    f.renameTo(file);
                    deleteFileOrChildren(file);
                    file.delete();
                }
            }
        } else if (workDirectory.isFile()) {
            workDirectory.delete();
        }
    }

    public static void deleteFile(String targetPath) {
        if (TextUtils.isEmpty(targetPath)) {
            return;
        }
        File file = new File(targetPath);
        deleteFileOrChildren(file);
    }

    public static void moveDirectory(String srcPath, String destPath) {
        if (srcPath == null || srcPath.length() == 0) {
            return;
        }
        if (destPath == null || destPath.length() == 0) {
            return;
        }
        try {
            // The source is emptied only when every entry copied, and deleteFile leaves the
            // emptied source directory in place.
            if (copyDirectoryChecked(srcPath, destPath)) {
                deleteFile(srcPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File createFile(String directory, String fileName) {
        if (directory == null || directory.length() == 0 || fileName == null || fileName.length() == 0) {
            return null;
        }
        try {
            File dir = new File(directory);
            if (!(dir.exists())) {
                dir.mkdirs();
            }
            StringBuilder sb = new StringBuilder(directory);
            // Adds a separator only when it is missing, so "a/b" and "a/b/" both give "a/b/name".
            if (!(directory.endsWith("/"))) {
                sb.append("/");
            }
            sb.append(fileName);
            File file = new File(sb.toString());
            // An existing file is returned as it is, neither truncated nor recreated.
            if (!(file.exists())) {
                file.createNewFile();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
