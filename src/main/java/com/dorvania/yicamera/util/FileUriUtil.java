/*
 * Turns a File into a Uri that other apps can open. Before Android 7.0 it returns a plain file
 * Uri. From 7.0 on it builds a FileProvider content Uri, and for video, image and audio MIME types
 * it swaps that Uri for the matching MediaStore entry. getFileUri drives the flow: it calls
 * getFileProviderUri first, and calls findOrInsertMediaUri only once the provider has reported a
 * media type. Any miss falls back to the provider Uri.
 */
package com.dorvania.yicamera.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.syvolin.log.AntsLog;

import java.io.File;

/**
 * 
 * @Description: Android 7.0拍照，获取File Uri 填坑类
 *
 */
public class FileUriUtil {
	  private static final String TAG = "FileProvider7";  
	    
	  /**
	   * Example on 7.0 or later: a .jpg whose provider type is "image/jpeg" matches "image/" and
	   * resolves to an Images collection Uri, while a file with no media type keeps its
	   * FileProvider Uri.
	   */
	  public static Uri getFileUri(Context context, File file) {
			Uri contentUri = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				contentUri = Uri.fromFile(file);
			} else {
				Uri providerUri = getFileProviderUri(context, file);
				ContentResolver resolver = context.getContentResolver();
				if (providerUri != null && !TextUtils.isEmpty(providerUri.toString())) {
					String mimeType = resolver.getType(providerUri);
					if (!TextUtils.isEmpty(mimeType)) {
						if (mimeType.contains("video/")) {
							contentUri = findOrInsertMediaUri(context, file, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
						} else if (mimeType.contains("image/")) {
							contentUri = findOrInsertMediaUri(context, file, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						} else if (mimeType.contains("audio/")) {
							contentUri = findOrInsertMediaUri(context, file, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
						}
					}
					// A failed lookup and a failed insert both yield null here, which brings back
					// the provider Uri.
					if (contentUri == null) {
						contentUri = providerUri;
					}
				} else {
					contentUri = providerUri;
				}
				AntsLog.d(TAG, "Uri from ContentProvider: " + contentUri);
			}
			return contentUri;
		}

	  /**
	   * 在媒体库中查找文件对应的Uri，不存在且文件存在时插入一条记录
	   */
	  private static Uri findOrInsertMediaUri(Context context, File file, Uri collectionUri) {
		  	String path = file.getAbsolutePath();
			// Rows match on the DATA column holding the absolute path, and only the first matching
			// row's id is used.
			Cursor cursor = context.getContentResolver().query(collectionUri, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=? ", new String[]{path}, null);
			Uri uri = null;
			if (cursor != null) {
				if (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					uri = ContentUris.withAppendedId(collectionUri, id);
				}
				cursor.close();
			}
			if (uri == null) {
				// A row is inserted only when the file is on disk, and it carries just the path;
				// insert itself may still return null.
				if (file.exists()) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DATA, path);
					uri = context.getContentResolver().insert(collectionUri, values);
				}
			}
			return uri;
		}

	    /** 
	     * 通过FileProvider创建一个content类型的Uri 
	     */  
	    public static Uri getFileProviderUri(Context context, File file) {  
	        Uri uri = null;  
	        AntsLog.d(TAG, "file path: " + file.getAbsolutePath());
	        // The authority must match the FileProvider declared for this package, and
	        // getUriForFile throws IllegalArgumentException for files outside its configured
	        // paths.
	        uri = FileProvider.getUriForFile(context,context.getPackageName()+".android7.fileprovider", file);
	        AntsLog.d(TAG, "Uri from FileProvider7: " + uri);
	        return uri;  
	    }
	   
}
