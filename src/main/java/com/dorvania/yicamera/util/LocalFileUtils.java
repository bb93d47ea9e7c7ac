package com.dorvania.yicamera.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class LocalFileUtils {

    public static void copyDirectory(String srcPath, String destPath) {
        if (srcPath == null || srcPath.length() == 0) {
            return;
        }
        if (destPath == null || destPath.length() == 0) {
            return;
        }
        try {
            File temp = new File(srcPath);
            if (!(temp.exists() || temp.isDirectory())) {
                return;
            }
            File[] files = temp.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            File target = new File(destPath);
            target.mkdirs();
            for (File one : files) {
                if (one.isDirectory()) {
                    copyDirectory(one.getPath(), destPath + "/" + one.getName());
                } else {
                    copyFile(one.getPath(), destPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyFile(String srcFile, String destDir) {
        if (srcFile == null || srcFile.length() == 0) {
            return;
        }
        try {
            File temp = new File(srcFile);
            if (!(temp.exists())) {
                return;
            }
            File destDirFile = new File(destDir);
            if (!(destDirFile.exists())) {
                destDirFile.mkdirs();
            }
            File outFile = createFile(destDir, temp.getName());
            InputStream in = new FileInputStream(temp);
            FileOutputStream out = new FileOutputStream(outFile);
            byte[] buf = new byte[4096];
            int length;
            while ((length = in.read(buf)) != -1) {
                out.write(buf, 0, length);
            }
            out.flush();
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteFileOrChildren(File workDirectory) {
        if (workDirectory == null || !workDirectory.exists()) {
            return;
        }
        if (workDirectory.isDirectory()) {
            File[] children = workDirectory.listFiles();
            if (children != null) {
                for (File f : children) {
                    File file = new File(f.getAbsolutePath() + System.currentTimeMillis());
                    f.renameTo(file);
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
            copyDirectory(srcPath, destPath);
            deleteFile(srcPath);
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
            if (!(directory.endsWith("/"))) {
                sb.append("/");
            }
            sb.append(fileName);
            File file = new File(sb.toString());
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
