/*
 * Packs a folder tree into a simple block archive and unpacks such an archive back into a folder.
 * The archive is one 256-byte block starting with "YITAR", then for each entry a 256-byte header
 * block (name, decimal size and a one-digit kind at the YiTarHeaderOffSet offsets), then for
 * regular files the raw bytes with no padding, and finally one all-zero block. createTar writes it
 * through writeTarHeader, the recursive writeDirectory and writeFile, and writeTarTrailer, which
 * share the static buffer and the basePath fields that createTar sets first. extractPackage and
 * extractAndRenameTo unpack through the extractTar state machine into a temporary sibling folder,
 * then rename the result into place.
 */
package com.dorvania.yicamera.facetag;

import android.text.TextUtils;
import android.util.Log;

import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.log.AntsLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

class YitarArchive {


    /**
     * Prefix ending in '/' that createTar strips from every entry name; writeDirHeader and
     * writeFile read basePathLength, so both fields must be set before writeDirectory runs.
     */
    public static String basePath = "";
    public static int basePathLength = 0;
    /**
     * Scratch block shared by the writer methods; each clears it with Arrays.fill before building
     * a block, so one write must finish before another writer reuses it.
     */
    public static final byte[] buffer = new byte[256];

    /*
     * @param tarpath tar包路径
     * @param dirpath 解压目录
     * @param isOverwriteOld 如果解压目录已存在内容是否要跟新到最新 若为false 已存在相关文件不重新解压
     * @return 是否解压成功
     */
    public static boolean extractPackage(String tarpath, String dirpath, boolean isOverwriteOld) {
        // 判断tarpath和dirpath是否为null
        if (TextUtils.isEmpty(tarpath) || TextUtils.isEmpty(dirpath)) {
            System.out.println("extractPackage: tarpath or dirpath is null");
            return false;
        }
        // 判断本地文件是否可用
        File localTarFile = new File(tarpath);
        if (!localTarFile.exists()) {
            System.out.println("extractPackage: local tar file is not available");
            return false;
        }
        // 目标解压文件夹路径
        File localExtractDir = new File(dirpath);
        // With overwrite, any existing folder is removed and the archive unpacked again; without
        // it, an existing folder counts as already unpacked and true is returned without reading
        // the tar.
        if (isOverwriteOld) {
            if (localExtractDir.exists()) {
                FileUtils.deleteRecursively(localExtractDir);
            }
        } else {
            if (localExtractDir.exists()) {
                return true;
            }
        }
        int code = 0;
        try {
            // extractAndRenameTo returns 0 or -1 and handles IO errors itself; any other exception
            // thrown from it is caught here and gives false.
            code = extractAndRenameTo(tarpath, dirpath);
        } catch (Exception e) {
            System.out.println("extractPackage: has exception :");
            e.printStackTrace();
            return false;
        }
        return code == 0;
    }

    /**
     * Fields decoded from one entry header block by parseEntryHeader: the trimmed name, the
     * content length in bytes, and the kind digit compared with FILE_TYPE_DIR and FILE_TYPE_REG.
     */
    static class EntryHeader {
        String name;
        int size;
        int type;
    }

    /*
     * 解压tar 并重命名名到指定的路径
     *
     * @param tarPath 解压包的路径
     * @param targetPath 解压后的目标路径
     * @return 0 表示成功，-1 表示失败
     */
    public static int extractAndRenameTo(String tarPath, String targetPath) {

        // 在目标路径的父目录下生成临时文件夹路径 tempdir
        File targetFile = new File(targetPath);
        // The temporary folder gets a fresh UUID name beside the target, so the final renameTo
        // stays inside the target's own parent directory.
        String tempDir = targetFile.getParentFile().getAbsolutePath() + "/" + UUID.randomUUID().toString() + "/";
        AntsLog.d("FaceTag_Log", "13-----extractYiTarAndRenameTo----tempdir = " + tempDir);
        AntsLog.d("FaceTag_Log", "14-----extractYiTarAndRenameTo----tarpath = " + tarPath);
        AntsLog.d("FaceTag_Log", "15-----extractYiTarAndRenameTo----targetFile.getPath() = " + targetFile.getPath());
        File tempDirFile = new File(tempDir);
        // 清空要解压的目标文件
        FileUtils.deleteRecursively(targetFile);
        try {
            // 解压到临时文件夹
            int result = extractTar(tarPath, tempDir);
            AntsLog.d("FaceTag_Log", "19-----result----result = " + result);
            // 检测是否解压成功
            if (result == 0) {
                // 取出解压出来的非隐藏文件
                File[] files = tempDirFile.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Names starting with a dot are dropped; of the rest only files[0] is
                        // later renamed to the target, so one top-level entry is expected, which
                        // is what createTar produces by naming entries relative to the packed
                        // folder's parent. Any other top-level entries are deleted with the
                        // temporary folder.
                        return !pathname.getName().startsWith(".");
                    }
                });
                // 将解压出的文件移动到 targetPath
                if (files == null || files.length == 0 || !files[0].renameTo(targetFile)) {
                    // 创建目录
                    if (!targetFile.exists()) {
                        // When the move fails, an empty directory is left at targetPath and -1 is
                        // returned; listFiles gives null when extractTar found no YITAR block and
                        // so never created the temporary folder.
                        targetFile.mkdir();
                    }
                    Log.e("FaceTag_Log", "extractYiTarAndRenameTo: failed  targetPath +" + targetFile.exists());
                    FileUtils.deleteRecursively(tempDirFile);
                    return -1;
                }
            } else {
                // A non-zero extractTar result discards whatever was partly written.
                FileUtils.deleteRecursively(tempDirFile);
                return -1;
            }
            AntsLog.d("FaceTag_Log", "18-----delete----tempDirFile.getPath() = " + tempDirFile.getPath());
            // 删除临时文件夹
            FileUtils.deleteRecursively(tempDirFile);
        } catch (IOException e) {
            e.printStackTrace();
            // IO errors from extractTar also remove the temporary folder; the target, deleted
            // earlier, stays absent.
            FileUtils.deleteRecursively(tempDirFile);
            return -1;
        }
        return 0;
    }

    /*
     * 解压tar包
     * @param tarPath 为将要解压的文件
     * @param folderPath 解压的文件夹路径
     * @return 是否解压成功
     * @throws IOException IO异常
     */
    public static int extractTar(String tarPath, String folderPath) throws IOException {
        AntsLog.d("FaceTag_Log", "16-----extractYitar----tarpath = " + tarPath);
        AntsLog.d("FaceTag_Log", "17-----extractYitar----folderpath = " + folderPath);
        if (tarPath == null || folderPath == null) {
            System.out.println("tarpath or folderpath cannot be null");
            return -1;
        }
        File tarfile = new File(tarPath);
        if (!tarfile.exists()) {
            System.out.println("tar file doesn't exists");
            return -1;
        }
        // One block for the archive and entry headers; content is read into it in chunks of at
        // most 256 bytes.
        byte[] readBytes = new byte[BUFFER_LENGTH];
        BufferedInputStream input = new BufferedInputStream(new FileInputStream(tarfile));
        int toRead = BUFFER_LENGTH;   //default to read BUFFER_LENGTH
        FileOutputStream fos = null;
        // FILE_HEADER scans blocks until the YITAR block, ENTRY_HEADER decodes one header per
        // block, and ENTRY_FILE_CONTENT copies fileToReadSize bytes into fos before returning to
        // ENTRY_HEADER.
        int state = YITAR_OPR_STATE_FILE_HEADER;
        // Counts unparsable entry headers over the whole archive and is never reset; the third one
        // aborts with -1.
        int failedTimes = 0;
        int fileToReadSize = 0;
        try {
        while (true) {
            // Any read that returns fewer bytes than asked, end of file included, ends the loop,
            // and the method then returns 0, unless it falls inside a file's content, which gives
            // -1. A zero-length request returns 0 and so continues.
            if (input.read(readBytes, 0, toRead) != toRead) {
                if (state == YITAR_OPR_STATE_ENTRY_FILE_CONTENT) {
                    return -1;
                }
                break;
            }
            if (state == YITAR_OPR_STATE_FILE_HEADER) {
                // Blocks before the YITAR block are skipped one at a time; an input with no such
                // block reaches end of file and still returns 0 without creating the folder.
                if (!isYitarHeader(readBytes)) {
                    //not header , scan next block
                    continue;
                }
                //create extract dir
                File dir = new File(folderPath);
                // The folder is created only once the archive block is found; a plain file at that
                // path is replaced by a directory.
                if (!dir.exists()) {
                    dir.mkdirs();
                } else {
                    if (!dir.isDirectory()) {
                        FileUtils.deleteRecursively(dir);
                        dir.mkdirs();
                    }
                }
                toRead = BUFFER_LENGTH;
                state = YITAR_OPR_STATE_ENTRY_HEADER;
            } else if (state == YITAR_OPR_STATE_ENTRY_HEADER) {
                // When no more bytes are available after the block just read, as after the
                // all-zero trailer block, that block is skipped unparsed; the next read then
                // returns -1 and the loop ends with 0.
                if (input.available() == 0) {
                    toRead = BUFFER_LENGTH;
                    state = YITAR_OPR_STATE_ENTRY_HEADER;
                    continue;
                }
                //parse entry header
                EntryHeader header = parseEntryHeader(readBytes);
                // A zero byte in the kind field, as in an all-zero block that is not the last,
                // fails to parse and counts as one failure.
                if (header == null) {
                    failedTimes++;
                    if (failedTimes < 3) {
                        System.out.println("cannot parse file, parse next BUFFER_LENGTH char");
                        toRead = BUFFER_LENGTH;
                        state = YITAR_OPR_STATE_ENTRY_HEADER;
                        continue;
                    } else {
                        System.out.println("cannot parse file for 3 times ,quit process");
                        return -1;
                    }
                }
                // Directory entries carry no content, so the next block is again a header; entries
                // whose kind is neither 1 nor 2 are likewise treated as header-only.
                if (header.type == FILE_TYPE_DIR) {
                    createEntryDirectory(folderPath, header.name);
                    toRead = BUFFER_LENGTH;
                    state = YITAR_OPR_STATE_ENTRY_HEADER;
                } else if (header.type == FILE_TYPE_REG) {
                    // Content is not padded to the block size, so reads follow the remaining
                    // length: for size 300 the first read takes 256 bytes and the next 44, after
                    // which the following header starts at once.
                    toRead = header.size < BUFFER_LENGTH ? header.size : BUFFER_LENGTH;
                    fileToReadSize = header.size;
                    state = YITAR_OPR_STATE_ENTRY_FILE_CONTENT;
                    // A null stream means the name resolved outside folderPath or could not be
                    // checked, and the whole extraction then fails.
                    fos = openEntryOutput(folderPath, header.name);
                    if (fos == null) {
                        System.out.println("cannot create file output stream for file " + header.name);
                        return -1;
                    }
                }
            } else if (state == YITAR_OPR_STATE_ENTRY_FILE_CONTENT) {
                //write data into files
                if (fos == null) {
                    System.out.println("cannot write to file");
                    return -1;
                }
                fos.write(readBytes, 0, toRead);
                // Each pass subtracts exactly the bytes just read, so the count reaches 0 at the
                // entry's end; a size of 0 closes an empty file after a zero-length read.
                fileToReadSize -= toRead;
                if (fileToReadSize == 0) {
                    // Closing here and setting fos to null keeps the finally block from closing it
                    // a second time.
                    fos.flush();
                    fos.close();
                    fos = null;
                    toRead = BUFFER_LENGTH;  //continue to read
                    state = YITAR_OPR_STATE_ENTRY_HEADER;
                } else if (fileToReadSize > 0) {
                    toRead = fileToReadSize > BUFFER_LENGTH ? BUFFER_LENGTH : fileToReadSize;
                    state = YITAR_OPR_STATE_ENTRY_FILE_CONTENT;
                } else {
                    System.out.println("file to read size is negtive, abort");
                    return -1;
                }
            } else {
                System.out.println("unknown state to read");
            }
        }
        Log.i("YitarUtils", "extractYitar: succes");
        return 0;
        } finally {
            // Runs on every return, including the -1 paths in the middle of an entry, so a partly
            // written file's stream and the input are both closed.
            if (fos != null) {
                fos.close();
            }
            input.close();
        }
    }

    /**
     * Builds folderPath/filename and returns it only if its canonical path is the extract folder
     * itself or lies below it; otherwise, or when canonicalisation throws, returns null. The
     * trailing separator in the prefix keeps /data/x from accepting /data/xy, and a name such as
     * ../y resolves to a sibling and is refused.
     */
    private static File resolveEntryPath(String folderPath, String filename) {
        File file = new File(folderPath + "/" + filename);
        try {
            String base = new File(folderPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            String target = file.getCanonicalPath();
            if (target.equals(base) || target.startsWith(prefix)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("entry path is outside extract dir: " + filename);
        return null;
    }

    /**
     * Opens a stream for one regular entry, creating missing parent folders so a file can be
     * written without a preceding directory entry; returns null for names refused by
     * resolveEntryPath.
     */
    private static FileOutputStream openEntryOutput(String folderPath, String filename) throws FileNotFoundException {
        // 获取文件的完整路径
        File file = resolveEntryPath(folderPath, filename);
        if (file == null) {
            return null;
        }
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // 创建一个文件输出流并返回
        return new FileOutputStream(file);
    }

    /**
     * Creates the folder for a directory entry; refused names are skipped without failing the
     * extraction.
     */
    private static void createEntryDirectory(String folderPath, String filename) {
        // 获取目录的完整路径
        File directory = resolveEntryPath(folderPath, filename);
        if (directory == null) {
            return;
        }

        // 创建目录，如果目录不存在的话
        directory.mkdirs();
    }

    /**
     * Decodes one header block; any failure, including a non-digit kind byte, yields null. trim()
     * drops the zero-byte padding after name and size, so a size field of "1234" followed by zeros
     * reads as 1234 and an all-blank size as 0; the one-byte kind field is parsed untrimmed, so
     * '1' gives 1 and '2' gives 2.
     */
    private static EntryHeader parseEntryHeader(byte[] readBytes) {
        try {
            EntryHeader entryHeader = new EntryHeader();
            // 从字节流中读取文件名
            entryHeader.name = new String(readBytes, YiTarHeaderOffSet.NAME_OFFSET, YiTarHeaderOffSet.NAME_LEN).trim();
            System.out.println(entryHeader.name);

            entryHeader.size = 0;
            String sizeStr = new String(readBytes, YiTarHeaderOffSet.SIZE_OFFSET, YiTarHeaderOffSet.SIZE_LEN).trim();
            // 从字节流中读取文件大小
            if (!sizeStr.isEmpty()) {
                entryHeader.size = Integer.valueOf(sizeStr);
            }
            // 从字节流中读取文件类型
            entryHeader.type = Integer.valueOf(new String(readBytes, YiTarHeaderOffSet.TYPE_OFFSET, YiTarHeaderOffSet.TYPE_LEN));
            // 返回解析结果
            return entryHeader;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the first five bytes are compared; the rest of the block is ignored.
     */
    private static boolean isYitarHeader(byte[] readBytes) {
        // 将二进制数组转换为字符串
        String dataHeader = new String(readBytes, 0, 5);
        // 判断字符串是否以YITAR开头
        if (dataHeader.startsWith("YITAR")) {
            return true;
        }
        // 如果不符合，返回 false
        else {
            return false;
        }
    }

    /*
     * 写入输出的tar包头
     * @param yOutput 写入的输出流
     * @return 是否成功
     * @throws IOException IO异常
     */
    private static int writeTarHeader(FileOutputStream yOutput) throws IOException {
        // The archive block is "YITAR" followed by zero bytes up to 256.
        Log.d("YitarUtils", "write_tar_file_header\n");
        Arrays.fill(buffer, (byte) 0);
        //write tar file header info
        byte[] header = "YITAR".getBytes();
        System.arraycopy(header, 0, buffer, 0, header.length);
        yOutput.write(buffer, 0, BUFFER_LENGTH);
        return 0;
    }

    /*
     * 写入输出的tar包尾
     * @param yOutput 写入的输出流
     * @return 是否成功
     * @throws IOException IO异常
     */
    static private int writeTarTrailer(FileOutputStream yOutput) throws IOException {
        // An all-zero block marks the end; extractTar skips it when it is the final block.
        Log.d("YitarUtils", "write_tar_file_tailer\n");
        Arrays.fill(buffer, (byte) 0);
        yOutput.write(buffer, 0, BUFFER_LENGTH);
        return 0;
    }

    /*
     * 写入输出的文件夹信息
     * @param dirname 写入的输出文件夹名称
     * @param yOutput 写入的输出流
     * @return 是否成功
     * @throws IOException IO异常
     */
    static private int writeDirHeader(String dirname, FileOutputStream yOutput) throws IOException {
        if (dirname == null || yOutput == null) {
            System.out.println("dirname or output must not be null\n");
            return -1;
        }
        // The 100-character limit is checked on the whole dirname, before basePath is removed.
        if (dirname.length() > YiTarHeaderOffSet.NAME_LEN) {
            System.out.println("dirpath should less than 100\n");
            return -1;
        }
        Log.d("YitarUtils", String.format("write_dir_info_to_tar dirname :%s\n", dirname));
        // Every entry header holds "01" in bytes 0-1 and the name relative to basePath from byte
        // 2; a directory's size field is the single digit 0 and byte 110 holds the kind digit '1'.
        Arrays.fill(buffer, (byte) 0);
        //Type
        System.arraycopy(FILE_ENTRY_TYPE_DIR.getBytes(), 0, buffer, 0, 2);
        //Name
        byte[] nameByteArray = dirname.substring(basePathLength).getBytes();
        System.arraycopy(nameByteArray, 0, buffer, YiTarHeaderOffSet.NAME_OFFSET, nameByteArray.length);
        //Size
        buffer[YiTarHeaderOffSet.SIZE_OFFSET] = "0".getBytes()[0];
        //type
        String dir_type = String.valueOf(FILE_TYPE_DIR);
        buffer[YiTarHeaderOffSet.TYPE_OFFSET] = dir_type.getBytes()[0];
        yOutput.write(buffer, 0, BUFFER_LENGTH);
        return 0;
    }

    /*
     * 写入输出的文件夹内容
     * @param dirname 写入的输出文件夹名称
     * @param yOutput 写入的输出流
     * @return 是否成功
     */
    static private int writeDirectory(String dirname, FileOutputStream yOutput) {
        if (dirname == null || yOutput == null) {
            System.out.println("dir or file must not be null\n");
            return -1;
        }
        File dir = new File(dirname);
        if (!dir.exists()) {
            System.out.println(String.format("open dir %s failed \n", dirname));
            return -1;
        }
        Log.d("YitarUtils", String.format("write_dir_to_tar dir path is %s\n", dirname));
        File file = null;
        String[] names = dir.list();
        try {
            // The directory's own header is written before any of its children, so extraction
            // meets each folder before the files inside it; children are then written depth first
            // in dir.list() order.
            writeDirHeader(dirname, yOutput);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        Log.d("YitarUtils", String.format("write_dir_to_tar dir name is %s\n", dirname));
        for (String name : names) {
            if (name.startsWith(".")) {  //过滤隐藏文件
                continue;
            }
            String pathname = dirname + "/" + name;
            Log.d("YitarUtils", String.format("write_dir_to_tar find file path: %s\n", pathname));
            file = new File(pathname);
            if (file.isDirectory()) {   //dir
                // The first failing child stops the walk with -1, leaving a partly written archive
                // for createTar to close.
                if (writeDirectory(pathname, yOutput) != 0) {
                    return -1;
                }
            } else if (file.isFile()) {
                try {
                    if (writeFile(pathname, yOutput) != 0) {
                        return -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            } else {
                // Entries that are neither file nor directory are skipped and do not fail the
                // walk.
                System.out.println("file type not support  \n");
            }
        }
        return 0;
    }

    /*
     * 写入输出的文件信息
     * @param filename 写入的输出文件名称
     * @param yOutput 写入的输出流
     * @return 是否成功
     * @throws IOException IO异常
     */
    static private int writeFile(String filename, FileOutputStream yOutput) throws IOException {
        if (filename == null || yOutput == null) {
            System.out.println("filename or output must not be null\n");
        }
        Log.d("YitarUtils", String.format("write_file_info_to_tar filename :%s\n", filename));
        File file = new File(filename);
        if (!file.exists()) {
            System.out.println(String.format("read file %s failed \n", filename));
            return -1;
        }
        // Here the limit is on the encoded bytes of the relative name, matching the 100-byte name
        // field.
        if (filename.substring(basePathLength).getBytes().length > YiTarHeaderOffSet.NAME_LEN) {
            System.out.println("file name should not exceed 100 bytes\n");
            return -1;
        }
        FileInputStream fin = new FileInputStream(file);
        // available() is taken as the file length and written as decimal text into the eight-byte
        // size field, for example 1234 bytes as "1234" in bytes 102-105.
        long size = fin.available();
        //init header block
        Arrays.fill(buffer, (byte) 0);
        //type
        String entry_type = FILE_ENTRY_TYPE_DIR;
        // Bytes 0-1 hold "01" here too; extractTar tells files from folders only by the kind digit
        // at byte 110.
        System.arraycopy(entry_type.getBytes(), 0, buffer, 0, entry_type.length());
        //Name
        byte[] filenamebyte = filename.substring(basePathLength).getBytes();
        System.arraycopy(filenamebyte, 0, buffer, YiTarHeaderOffSet.NAME_OFFSET, filenamebyte.length);
        //Size
        byte[] filesizebyte = String.valueOf(size).getBytes();
        System.arraycopy(filesizebyte, 0, buffer, YiTarHeaderOffSet.SIZE_OFFSET, filesizebyte.length);
        //type
        String file_type = String.valueOf(FILE_TYPE_REG);
        buffer[YiTarHeaderOffSet.TYPE_OFFSET] = file_type.getBytes()[0];
        yOutput.write(buffer, 0, BUFFER_LENGTH);
        Arrays.fill(buffer, (byte) 0);
        //content
        int ret = 0;
        // Content follows the header with no padding: a 600-byte file is written as 256, 256 and
        // 88 bytes, and the next header starts right after.
        while ((ret = fin.read(buffer, 0, BUFFER_LENGTH)) > 0) {
            Log.d("YitarUtils", "read from file size " + ret);
            if (ret == BUFFER_LENGTH) {
                yOutput.write(buffer, 0, BUFFER_LENGTH);
            } else {
                yOutput.write(buffer, 0, ret);
            }
        }
        fin.close();
        return 0;
    }

    /*
     * 将文件夹打包为tar
     * @param filepath 要打包的文件夹路径
     * @param tarpath 写入的输出tar路径
     * @return 是否成功
     * @throws IOException IO异常
     */
    public static int createTar(String filepath, String tarpath) throws IOException {
        if (filepath == null) {
            System.out.println("file path must not be null\n");
            return -1;
        }
        if (tarpath == null) {
            System.out.println("tar path must not be null\n");
            return -1;
        }
        FileOutputStream yOutput = null;
        // Strips one trailing '/' and takes everything up to the last '/' as basePath: for
        // /sdcard/faces/ the base is /sdcard/ (length 8), so entries are named faces and
        // faces/a.jpg. With no slash past index 0, as in /faces, the base is empty and names keep
        // the full path.
        int last = filepath.lastIndexOf('/');
        if (last == filepath.length() - 1) {
            filepath = filepath.substring(0, filepath.length() - 1);
            last = filepath.lastIndexOf('/');
        }
        if (last > 0) {
            basePath = filepath.substring(0, last + 1);
            basePathLength = basePath.length();
        } else {
            basePath = "";
            basePathLength = 0;
        }
        try {
            yOutput = new FileOutputStream(new File(tarpath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println(String.format("open tar path %s failed \n", tarpath));
            return -1;
        }
        // The archive block, then the folder tree, then the trailer block: the order extractTar
        // reads them in.
        writeTarHeader(yOutput);
        // On a failed walk the partial archive file is closed but left on disk, and -1 is
        // returned.
        if (writeDirectory(filepath, yOutput) != 0) {
            yOutput.close();
            return -1;
        }
        writeTarTrailer(yOutput);
        yOutput.flush();
        yOutput.close();
        return 0;
    }

    /**
     * Kind digits written as ASCII at byte 110 and compared after parsing in extractTar.
     */
    private static final int FILE_TYPE_DIR = 1;
    private static final int FILE_TYPE_REG = 2;
    /**
     * Written at bytes 0-1 of both directory and file headers; the reader does not check it.
     */
    private static final String FILE_ENTRY_TYPE_DIR = "01";
    /**
     * Size of every header, archive and trailer block and the largest content chunk; buffer has
     * the same length.
     */
    private static final int BUFFER_LENGTH = 256;   //block length
    //FILE information offset
    class YiTarHeaderOffSet {
        /**
         * Name occupies bytes 2-101, size 102-109 and kind 110; the reader and the writers both use
         * these offsets.
         */
        static final int NAME_OFFSET = 2;
        static final int NAME_LEN = 100;
        static final int SIZE_OFFSET = NAME_OFFSET + NAME_LEN;
        static final int SIZE_LEN = 8;
        static final int TYPE_OFFSET = SIZE_OFFSET + SIZE_LEN;
        static final int TYPE_LEN = 1;
    }
    //state in parse process
    static final int YITAR_OPR_STATE_FILE_HEADER = 1;
    static final int YITAR_OPR_STATE_ENTRY_HEADER = 2;
    static final int YITAR_OPR_STATE_ENTRY_FILE_CONTENT = 3;
}
