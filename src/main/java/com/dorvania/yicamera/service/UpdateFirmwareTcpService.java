/*
 * Runs a camera firmware update over TCP for a bound client, reporting each stage to the client's
 * Handler as Message codes. The message thread asks the device type on port 3333, extracts the
 * update package, picks the matching image and sends its size and MD5 for a check. The upload
 * thread then streams that image to port 4444, and the query thread polls the update state on port
 * 3333, starting the message thread on status 0 and requesting a reboot on status 4. The threads
 * share handler, updateResult, filePath and updateDir, so setHandler must come first and the
 * upload needs updateResult set.
 */
package com.dorvania.yicamera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.upgrade.CheckResultInfo;
import com.dorvania.yicamera.bean.upgrade.DevTypeInfo;
import com.dorvania.yicamera.bean.upgrade.FirmwareFileInfo;
import com.dorvania.yicamera.bean.upgrade.MethodInfo;
import com.dorvania.yicamera.bean.upgrade.UpdateProgressInfo;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.util.Md5Util;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateFirmwareTcpService extends Service {
    /**
     * Each of the three thread fields is replaced by a fresh thread object in its start method,
     * because a finished Thread cannot be restarted.
     */
    private UploadThread uploadThread;
    private QueryThread queryThread;
    private TcpMsgThread msgThread;
    private Handler handler;
    /**
     * Set only by the message thread's unzipUpdate; the upload thread reads its path and size, so
     * the upload depends on a completed message exchange.
     */
    private FirmwareFileInfo updateResult;
    /**
     * Package path read in onBind; it is copied into each new message thread, and the query thread
     * deletes the file at this path on completion.
     */
    private String filePath = "";
    /**
     * Set by the message thread to the extraction directory, and removed recursively by
     * cleanupUpdateFiles once the update reports status 4.
     */
    private String updateDir;

    /**
     * Returns the enclosing service so a bound client can call setHandler and the start and stop
     * methods directly.
     */
    public class LocalBinder extends Binder {

        public UpdateFirmwareTcpService getService() {
            return UpdateFirmwareTcpService.this;
        }
    }

    /**
     * Uses the external cache directory when storage is mounted or not removable and that
     * directory exists; otherwise it uses the internal cache directory.
     */
    public String getCachePath(String path, String aDir) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (getExternalCacheDir() != null) {
                cachePath = getExternalCacheDir().getAbsolutePath();
            } else {
                cachePath = getCacheDir().getAbsolutePath();
            }
        } else {
            cachePath = getCacheDir().getAbsolutePath();
        }

        // Only when both arguments are empty is the bare cache directory returned; with path "a"
        // and aDir "" the result is "<cache>/a_", so callers wanting the plain directory pass two
        // empty strings.
        if (TextUtils.isEmpty(path) && TextUtils.isEmpty(aDir)) {
            return cachePath;
        }
        return cachePath + "/" + path + "_" + aDir;
    }

    /**
     * Creates every intermediate directory named in subfixName but never the file itself; with
     * basePath "/c/update/" and "fw/a.bin" it creates "/c/update/fw/" and returns the File
     * "/c/update/fw/a.bin".
     */
    public File getOrCreateFile(String basePath, String subfixName) {
        String[] paths = subfixName.split("/");
        File ret;
        if (paths.length > 1) {
            for (int i = 0; i < paths.length - 1; i++) {
                // Segments are appended with a trailing slash, so basePath must already end in "/"
                // for the joined path to be correct, as unzipUpdate ensures.
                basePath += paths[i] + "/";
                File dir = new File(basePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                    AntsLog.d("getRealFileName", "create dir = " + basePath + "/" + paths[i]);
                }
            }
            ret = new File(basePath, paths[paths.length - 1]);
            AntsLog.d("upZipFile", "2ret = " + ret);
        } else {
            // A base of "." gives a File relative to the process working directory instead of
            // joining the two parts.
            if (basePath.equals(".")) {
                ret = new File(subfixName);
            } else {
                ret = new File(basePath, subfixName);
            }
        }

        return ret;
    }

    /**
     * The camera on its own hotspot: 192.168.0.1, port 3333 for messages and 4444 for the image. The
     * DEBUG_HOTSPOT_ADDRESS setting ("host:messagePort:uploadPort") points both elsewhere when it is set.
     */
    private static InetSocketAddress hotspot(int port) {
        String[] custom = PreferenceManager.getInstance().getString("DEBUG_HOTSPOT_ADDRESS", "").split(":");
        if (custom.length == 3) {
            // A non-numeric port part makes parseInt throw NumberFormatException, which the
            // calling thread's catch reports.
            return new InetSocketAddress(custom[0], Integer.parseInt(port == 3333 ? custom[1] : custom[2]));
        }
        return new InetSocketAddress("192.168.0.1", port);
    }

    /**
     * Streams the selected firmware image over a single connection in 1024-byte chunks, posting
     * code 5 with the progress after each chunk and code 0 with the exception message on any
     * failure.
     */
    public class UploadThread extends Thread {
        private int bytesRead = 0;
        private byte[] buffer = null;
        private Socket socket = null;
        private DataOutputStream dataOutputStream = null;
        private FileInputStream fileInputStream = null;
        private long totalSent = 0;
        private int progress = 0;
        /**
         * Volatile because cancel runs on another thread and the loop must see the change.
         */
        private volatile boolean running = true;

        private void uploadFile() {
            AntsLog.d("UpdateFirmwareTcpService", "ThreadTcpUpload initialize");
            try {
                socket = new Socket();
                // Gives up after 3 seconds if the camera does not accept the connection.
                socket.connect(hotspot(4444), 3000);
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                File file = new File(updateResult.getFilePath());
                fileInputStream = new FileInputStream(file);
                buffer = new byte[1024];
                // The running check comes after the read, so a chunk read just as cancel runs is
                // dropped rather than written.
                while ((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) > 0 && running) {
                    dataOutputStream.write(buffer, 0, bytesRead);
                    dataOutputStream.flush();
                    totalSent += bytesRead;
                    // the upload covers the first 70 percent of the overall progress
                    progress = (int) ((70 * totalSent) / updateResult.getFileSize() );
                    Message msg = handler.obtainMessage();
                    msg.what = 5;
                    msg.arg1 = progress;
                    handler.sendMessage(msg);
                }
                // On success no completion code is posted; the last progress value and the closed
                // socket end the upload, and the query thread reports the later stages.
                if (dataOutputStream != null)
                    dataOutputStream.close();
                if (fileInputStream != null)
                    fileInputStream.close();
                if (socket != null)
                    socket.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (fileInputStream != null)
                        fileInputStream.close();
                    if (socket != null)
                        socket.close();
                } catch (IOException ignored) {
                }
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = e.getMessage();
                AntsLog.d("UpdateFirmwareTcpService", "msg.obj=" + msg.obj);
                handler.sendMessage(msg);
            }
        }

        /**
         * The socket is closed first so a write blocked in the upload loop fails immediately; the
         * flag and interrupt alone would not unblock it.
         */
        public void cancel() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            running = false;
            this.interrupt();
        }

        @Override
        public void run() {
            AntsLog.d("UpdateFirmwareTcpService", "ThreadTcpUpload name =" + Thread.currentThread().getName());
            uploadFile();
        }
    }

    /**
     * Keeps one connection open and polls the camera every 6 seconds, turning each reported update
     * status into a Handler message until completion, a timeout, an error or cancel.
     */
    public class QueryThread extends Thread {
        private Socket socket = null;
        private MethodInfo rebootResp;
        private UpdateProgressInfo processResp;
        private String lastResponse = null;
        private InputStreamReader inReader = null;
        private BufferedReader bufReader = null;
        private OutputStreamWriter outWriter = null;
        private BufferedWriter bufWriter = null;
        private volatile boolean running = true;
        InputStream in;
        OutputStream out;
        private boolean msgThreadStarted = false;
        /**
         * Marks that a read timeout was already reported with code 9, so that if closing in the
         * finally block then throws, the outer handler does not post a second error.
         */
        private boolean hasTimeOut = false;

        /**
         * Deletes depth-first and returns false at the first child that cannot be deleted, leaving
         * the remaining entries and the directory in place.
         */
        private boolean deleteDir(File dir) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }

            return dir.delete();
        }

        // Polls the camera for the update state until it reports completion, then requests a reboot.
        private void queryUpdateStatus() {
            AntsLog.d("UpdateFirmwareTcpService", "ThreadTcpQuery initialize");
            socket = new Socket();
            try {
                try {
                    socket.connect(hotspot(3333), 3000);
                    out = socket.getOutputStream();
                    in = socket.getInputStream();
                    // Each readLine may wait at most 10 seconds for a reply; a longer silence
                    // throws SocketTimeoutException and ends polling with code 9.
                    socket.setSoTimeout(10000);
                    inReader = new InputStreamReader(in, "UTF-8");
                    bufReader = new BufferedReader(inReader);
                    outWriter = new OutputStreamWriter(out, "UTF-8");
                    bufWriter = new BufferedWriter(outWriter);

                    try {
                        while (running) {
                            // Each poll sends one JSON request terminated by CRLF and expects
                            // exactly one reply line.
                            String req = "{\"method\": \"update_process_req\"}\r\n";
                            bufWriter.write(req);
                            bufWriter.flush();
                            lastResponse = bufReader.readLine();
                            processResp = new UpdateProgressInfo(lastResponse);
                            boolean finish = handleUpdateStatus(processResp.getUpdateProcess());
                            if (finish) {
                                req = "{\"method\": \"reboot_req\"}\r\n";
                                bufWriter.write(req);
                                bufWriter.flush();
                                lastResponse = bufReader.readLine();
                                rebootResp = new MethodInfo(lastResponse);
                                AntsLog.d("UpdateFirmwareTcpService", "TcpUpdateMsgRebootResp =" + rebootResp.getMethod());
                                break;
                            }
                            // An interrupt from cancel during this sleep throws
                            // InterruptedException, which ends the loop without posting any
                            // message.
                            Thread.sleep(6000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (SocketTimeoutException e) {
                    AntsLog.d("UpdateFirmwareTcpService", "SocketTimeoutException =" + e.getMessage());
                    hasTimeOut = true;
                    Message msg = handler.obtainMessage();
                    msg.what = 9;
                    handler.sendMessage(msg);
                    msgThreadStarted = false;
                } finally {
                    socket.shutdownOutput();
                    bufReader.close();
                    in.close();
                    bufWriter.close();
                    out.close();
                    socket.close();
                }
            } catch (IOException e) {
                if (!hasTimeOut) {
                    AntsLog.d("UpdateFirmwareTcpService", "IOException =" + e.getMessage());
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                    msgThreadStarted = false;
                }
                hasTimeOut = false;
            }
        }

        /**
         * Deletes the package, the extracted directory and the stored manual path, so the next
         * onBind reads an empty path.
         */
        private void cleanupUpdateFiles() {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            if (!TextUtils.isEmpty(updateDir)) {
                File dir = new File(updateDir);
                if (dir.exists() && dir.isDirectory()) {
                    deleteDir(dir);
                }
            }
            ConfigStore.setFirmwareUpdateManualPath("");
        }

        /**
         * Status 0 starts the message thread once. msgThreadStarted stops the following polls from
         * restarting it. Status 2 and 3 post fixed progress values 80 and 90, and 4 posts the
         * result and ends polling. Any other value posts nothing and polling continues.
         */
        private boolean handleUpdateStatus(int status) {
            // The Message is obtained up front but sent only for statuses 2, 3 and 4.
            Message msg = handler.obtainMessage();
            boolean finish = false;
            switch (status) {
                case 0:
                    if (!msgThreadStarted) {
                        msgThreadStarted = true;
                        // The size and MD5 check then runs on its own connection while this thread
                        // keeps polling on the same port.
                        startMsgThread();
                    }
                    break;
                case 2:
                    msg.what = 6;
                    msg.arg1 = 80;
                    handler.sendMessage(msg);
                    break;
                case 3:
                    msg.what = 7;
                    msg.arg1 = 90;
                    handler.sendMessage(msg);
                    break;
                case 4:
                    msg.what = 2;
                    msg.obj = processResp.getVersion();
                    // Cleanup runs before code 2 is sent, so the receiver sees the files already
                    // removed.
                    cleanupUpdateFiles();
                    handler.sendMessage(msg);
                    msgThreadStarted = false;
                    finish = true;
                    break;
            }
            return finish;
        }

        /**
         * Closing the socket breaks a blocked readLine; the flag and interrupt stop the loop and
         * any pending sleep.
         */
        public void cancel() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            running = false;
            this.interrupt();
        }

        @Override
        public void run() {
            AntsLog.d("UpdateFirmwareTcpService", "interruptTcpQuery name =" + Thread.currentThread().getName());
            queryUpdateStatus();
        }

    }

    /**
     * Performs one request and reply exchange on port 3333: it reads the device type, extracts the
     * package, picks the matching image and sends its size and MD5, posting code 3 if the camera
     * accepts them and code 0 otherwise.
     */
    public class TcpMsgThread extends Thread {

        private Socket socket = null;

        private String lastResponse = null;

        private BufferedReader bufReader = null;

        private InputStreamReader inReader = null;
        private BufferedWriter bufWriter = null;
        private OutputStreamWriter outWriter = null;
        /**
         * Shadows the service's filePath, so within this class the path comes only from
         * setFilePath, called before start.
         */
        private String filePath;
        private String reqFileSizeCheck;
        private DevTypeInfo devTypeResp;
        private CheckResultInfo fileSizeResp;
        private String fileMd5;
        private long fileSize;

        private void exchangeMessages() {
            socket = new Socket();
            try {
                socket.connect(hotspot(3333), 3000);
                OutputStream out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                socket.setSoTimeout(10000);
                inReader = new InputStreamReader(in, "UTF-8");
                bufReader = new BufferedReader(inReader);
                outWriter = new OutputStreamWriter(out, "UTF-8");
                bufWriter = new BufferedWriter(outWriter);
                String req = "{\"method\": \"dev_type_req\"}\r\n";
                bufWriter.write(req);
                bufWriter.flush();
                lastResponse = bufReader.readLine();
                // Trimming removes surrounding whitespace from the reply line before DevTypeInfo
                // parses it.
                lastResponse = lastResponse.trim();
                AntsLog.d("UpdateFirmwareTcpService", "receive step 0 ThreadTcpMsg = " + lastResponse);
                devTypeResp = new DevTypeInfo(lastResponse);
                int methodDevType = devTypeResp.getDevType();
                AntsLog.d("UpdateFirmwareTcpService", "receive Method = " + devTypeResp.getMethod() + " DevType=" + methodDevType);
                // A device type of -1 posts code 0 and closes the connection without extracting
                // anything.
                if (methodDevType == -1) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = "DevType err, type = " + methodDevType;
                    handler.sendMessage(msg);
                    socket.shutdownOutput();
                    bufReader.close();
                    in.close();
                    bufWriter.close();
                    out.close();
                    socket.close();
                    return;
                }

                // Points at the same directory unzipUpdate writes into, so cleanupUpdateFiles can
                // remove the extracted files later.
                updateDir = getCachePath("", "") + "/update";
                AntsLog.d("UpdateFirmwareTcpService", "filePath=" + filePath);
                // Extraction runs on this thread while the open connection waits; a long
                // extraction delays the next request rather than tripping the read timeout, which
                // applies only to reads.
                updateResult = unzipUpdate(new File(filePath), getCachePath("", "") + "/update",
                        methodDevType);
                fileSize = updateResult.getFileSize();
                File fileMd5Info = new File(updateResult.getFilePath());
                // The MD5 is taken over the selected firmware image, not over the package,
                // matching the size sent alongside it.
                fileMd5 = Md5Util.fileMd5(fileMd5Info);
                // With an image of 1048576 bytes the request reads {"method":
                // "file_size_check_req", "file_size": 1048576,"file_md5":"..."} with the hex
                // digest in place of the dots.
                reqFileSizeCheck = String.format("{\"method\": \"file_size_check_req\", \"file_size\": %d,\"file_md5\":\"%s\"}", fileSize, fileMd5);
                AntsLog.d("UpdateFirmwareTcpService", "reqFileSizeCheck=" + reqFileSizeCheck);
                bufWriter.write(reqFileSizeCheck + "\r\n");
                bufWriter.flush();
                lastResponse = bufReader.readLine();
                lastResponse = lastResponse.trim();
                AntsLog.d("UpdateFirmwareTcpService", "receive step 1 ThreadTcpMsg = " + lastResponse);
                fileSizeResp = new CheckResultInfo(lastResponse);
                int checkRet = fileSizeResp.getCheckResult();
                // Only a check result of 1 counts as accepted; any other value is reported with
                // code 0 and includes the value in the text.
                if (checkRet == 1) {
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = "check file size err, check ret = " + checkRet;
                    handler.sendMessage(msg);
                }
                // The connection is closed in both outcomes, so this thread ends after a single
                // exchange.
                socket.shutdownOutput();
                bufReader.close();
                in.close();
                bufWriter.close();
                out.close();
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    socket.close();
                    if (bufReader != null)
                        bufReader.close();
                    if (bufWriter != null)
                        bufWriter.close();
                } catch (IOException ignored) {
                }
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }
        }

        /**
         * This thread has no running flag; closing the socket is what breaks a blocked read.
         */
        public void cancel() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.interrupt();
        }

        @Override
        public void run() {
            AntsLog.d("UpdateFirmwareTcpService", "ThreadTcpMsg name =" + Thread.currentThread().getName());
            exchangeMessages();
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        // Extracts the update package and remembers the firmware image matching the device type.
        public FirmwareFileInfo unzipUpdate(File zipFile, String aOutputDirectory, int devType) throws IOException {
            String strEntry;
            FirmwareFileInfo updateInfo = new FirmwareFileInfo();
            ZipFile zf = new ZipFile(zipFile);
            try {
            Enumeration emu = zf.entries();
            byte[] buffer = new byte[1024];
            while (emu.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) emu.nextElement();
                if (ze.isDirectory()) {
                    strEntry = aOutputDirectory + "/" + ze.getName();
                    // Only directory paths are re-decoded from ISO-8859-1 bytes as GB2312; file
                    // entries keep their raw names.
                    strEntry = new String(strEntry.getBytes("8859_1"), "GB2312");
                    File decompressDirFile = requireInside(new File(aOutputDirectory), new File(strEntry));
                    // mkdir creates one level only; parent directories for files are created by
                    // getOrCreateFile.
                    decompressDirFile.mkdir();
                    continue;
                }
                AntsLog.d("upZipFile", "ze.getName() = " + ze.getName());
                // The check runs before the output stream is opened, so an entry resolving outside
                // the directory throws before any file is created.
                requireInside(new File(aOutputDirectory), new File(aOutputDirectory + "/", ze.getName()));
                OutputStream os = new BufferedOutputStream(new FileOutputStream(getOrCreateFile(aOutputDirectory + "/", ze.getName())));
                InputStream is = null;
                try {
                    is = new BufferedInputStream(zf.getInputStream(ze));
                    int readLen = 0;
                    while ((readLen = is.read(buffer, 0, 1024)) != -1) {
                        os.write(buffer, 0, readLen);
                    }
                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } finally {
                        os.close();
                    }
                }

                // Called again only to obtain the File; its directories already exist, so nothing
                // new is created.
                File bin = getOrCreateFile(aOutputDirectory + "/", ze.getName());

                // Device types 0 to 3 map to the name tags "y10", "y22", "y11" and "y32"; any
                // other type never matches.
                if ((devType == 0 && ze.getName().contains("y10"))
                        || (devType == 1 && ze.getName().contains("y22"))
                        || (devType == 2 && ze.getName().contains("y11"))
                        || (devType == 3 && ze.getName().contains("y32"))) {
                    updateInfo.setFilePath(bin.getPath());
                    updateInfo.setFileSize(bin.length());
                }

                // The MD5 of every extracted entry is computed for the log only and is not stored.
                AntsLog.d("upZipFile", "finish md5sum=" + Md5Util.fileMd5(new File(aOutputDirectory + "/" + ze.getName())));
            }
            } finally {
                zf.close();
            }
            return updateInfo;
        }

        /**
         * Canonical paths resolve ".." and symbolic links before the check; the base itself or
         * anything under base plus a separator passes, so "/c/update2/x" is rejected for base
         * "/c/update".
         */
        private File requireInside(File base, File target) throws IOException {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                throw new IOException("Zip entry outside of target directory: " + target.getPath());
            }
            return target;
        }
    }

    /**
     * If an earlier thread object exists, a helper thread checks every second until it has ended
     * and only then starts a new one, so msgThread still refers to the old thread for a while
     * after this returns.
     */
    public void startMsgThread() {
        stopMsgThread();
        if (null != msgThread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (msgThread.isAlive()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    msgThread = new TcpMsgThread();
                    // The package path is copied at creation time, so a later change to filePath
                    // does not reach a running thread.
                    msgThread.setFilePath(filePath);
                    msgThread.start();
                }
            }).start();
        } else {
            msgThread = new TcpMsgThread();
            msgThread.setFilePath(filePath);
            msgThread.start();
        }
    }

    /**
     * Only a live thread is cancelled; a finished one is left for the start method to replace.
     */
    public void stopMsgThread() {
        if (msgThread != null && msgThread.isAlive()) {
            msgThread.cancel();
        }
    }

    /**
     * Stops the upload and message threads as well as any earlier query, so polling begins only
     * with no other transfer active.
     */
    public void startQueryThread() {
        stopUploadThread();
        stopMsgThread();
        stopQueryThread();
        if (null != queryThread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (queryThread.isAlive()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    queryThread = new QueryThread();
                    queryThread.start();
                }
            }).start();
        } else {
            queryThread = new QueryThread();
            queryThread.start();
        }
    }

    public void stopQueryThread() {
        if (queryThread != null && queryThread.isAlive()) {
            queryThread.cancel();
        }
    }

    /**
     * Follows the same wait-then-replace pattern as startMsgThread, starting a fresh upload only
     * after any previous one has ended.
     */
    public void startUploadThread() {
        stopUploadThread();
        if (null != uploadThread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (uploadThread.isAlive()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    uploadThread = new UploadThread();
                    uploadThread.start();
                }
            }).start();
        } else {
            uploadThread = new UploadThread();
            uploadThread.start();
        }
    }

    public void stopUploadThread() {
        if (uploadThread != null && uploadThread.isAlive()) {
            uploadThread.cancel();
        }
    }

    /**
     * Every thread posts through this Handler, so it must be set before any start method is
     * called.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Reads the stored package path on each bind; after a completed update cleanup has cleared
        // it.
        filePath = ConfigStore.getFirmwareUpdateManualPath();
        AntsLog.d("UpdateFirmwareTcpService", "onBind filePath=" + filePath);
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AntsLog.d("UpdateFirmwareTcpService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AntsLog.d("UpdateFirmwareTcpService", "onDestroy");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Neither unbinding nor onDestroy cancels running threads; the stop methods are the only
        // way they are cancelled.
        AntsLog.d("UpdateFirmwareTcpService", "onUnbind");
        return super.onUnbind(intent);
    }

}
