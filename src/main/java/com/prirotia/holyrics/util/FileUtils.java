/*
 * Provides helpers for Android files and content URIs: resolving a Uri to a filesystem path,
 * extracting names and extensions, hashing file contents, classifying files by extension, reading
 * and writing whole files, and opening a file in another app through FileProvider. The Uri helpers
 * stack fallbacks, trying the content resolver first, then DocumentFile, then toFilePath. Most of
 * them swallow exceptions and return "", false or null instead of throwing.
 */
package com.prirotia.holyrics.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.prirotia.holyrics.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileUtils {

  /**
   * Document URIs from three known providers are rewritten first. An external-storage id such as
   * "primary:Music/a.mp3" becomes the storage root plus "/Music/a.mp3", ignoring the part before
   * the colon. A Downloads id must be numeric, otherwise Long.valueOf throws and the result is "".
   * A media id such as "image:42" queries the images table with "_id=?" and "42"; an unrecognized
   * media kind keeps the original uri but still applies that selection.
   */
  public static String toFilePath(Context context, Uri contentUri) {
    try {
      String selection = null;
      String[] selectionArgs = null;
      String field = MediaStore.Files.FileColumns.DATA;
      Uri uri = contentUri;
      if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
        if (isExternalStorageDocument(uri)) {
          final String docId = DocumentsContract.getDocumentId(uri);
          final String[] split = docId.split(":");
          return Environment.getExternalStorageDirectory() + "/" + split[1];
        } else if (isDownloadsDocument(uri)) {
          final String id = DocumentsContract.getDocumentId(uri);
          uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
        } else if (isMediaDocument(uri)) {
          final String docId = DocumentsContract.getDocumentId(uri);
          final String[] split = docId.split(":");
          final String type = split[0];
          switch (type) {
            case "image":
              uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
              field = "_data";
              break;
            case "video":
              uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
              field = "_data";
              break;
            case "audio":
              uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
              field = "_data";
              break;
          }
          selection = "_id=?";
          selectionArgs = new String[]{
            split[1]
          };
        }
      }
      // Returns the data column of the first matching row. A null cursor throws inside the try and
      // ends as "". Schemes other than content and file give "".
      if ("content".equalsIgnoreCase(uri.getScheme())) {
        String[] projection = {
          MediaStore.Files.FileColumns.DATA
        };
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        try {
          int column_index = cursor.getColumnIndexOrThrow(field);
          if (cursor.moveToFirst()) {
            return cursor.getString(column_index);
          }
        } finally {
          Utils.close(cursor);
        }
      } else if ("file".equalsIgnoreCase(uri.getScheme())) {
        return uri.getPath();
      }
    } catch (Exception e) {
    }

    return "";
  }

  public static boolean isExternalStorageDocument(Uri uri) {
    return "com.android.externalstorage.documents".equals(uri.getAuthority());
  }

  public static boolean isDownloadsDocument(Uri uri) {
    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
  }

  public static boolean isMediaDocument(Uri uri) {
    return "com.android.providers.media.documents".equals(uri.getAuthority());
  }

  /**
   * On the normal path the display name keeps its extension, and the fallback is the last path
   * segment. If anything throws (for example a null scheme), the DocumentFile name or the resolved
   * path goes through getFileName(String), which strips the extension, so the returned format
   * differs by path.
   */
  public static String getFileName(Context context, Uri uri) {
    try {
      String result = null;
      if (uri.getScheme().equals("content")) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
          if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
          }
        } finally {
          Utils.close(cursor);
        }
      }
      if (result == null) {
        result = uri.getPath();
        int cut = result.lastIndexOf('/');
        if (cut != -1) {
          result = result.substring(cut + 1);
        }
      }
      return result;
    } catch (Exception ex) {
      try {
        DocumentFile df = DocumentFile.fromSingleUri(context, uri);
        String name = df.getName();
        if (name != null) {
          return getFileName(name);
        }
      } catch (Exception e) {
      }
      return getFileName(toFilePath(context, uri));
    }
  }

  /**
   * For content URIs the extension is derived from the resolver's MIME type, so it can differ from
   * the suffix of the real file name. Results never include the dot, and a path with no dot gives
   * "".
   */
  public static String getExtension(Context context, Uri uri) {
    try {
      String extension;
      if (uri.getScheme().equals("content")) {
        //If scheme is a content
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
      } else {
        //Otherwise treat it as a file path
        extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
      }
      if (extension != null) {
        return extension;
      }
    } catch (Exception e) {
    }
    try {
      DocumentFile df = DocumentFile.fromSingleUri(context, uri);
      String name = df.getName();
      if (name != null) {
        return getFileExtension(name);
      }
    } catch (Exception e) {
    }
    return getFileExtension(toFilePath(context, uri));
  }

  public static String getExtension(File fl) {
    return getFileExtension(fl.getName());
  }

  /**
   * Only the last extension is removed: "a.b.txt" gives "a.b" and ".hidden" gives "".
   */
  public static String getName(File fl) {
    String name = fl.getName();
    if (name.contains(".")) {
      return name.substring(0, name.lastIndexOf("."));
    }
    return name;
  }

  /**
   * Accepts both separator styles: "C:\\dir\\song.mp3" gives "song".
   */
  public static String getFileName(String name) {
    int cut = Math.max(name.lastIndexOf("\\"), name.lastIndexOf("/"));
    if (cut >= 0) {
      name = name.substring(cut + 1);
    }
    if (name.contains(".")) {
      return name.substring(0, name.lastIndexOf("."));
    }
    return name;
  }

  /**
   * "archive.tar.gz" gives "gz". Because the last dot anywhere is used, "dir.v2/file" gives
   * "v2/file".
   */
  public static String getFileExtension(String name) {
    int cut = name.lastIndexOf('.');
    String extension = "";
    if (cut >= 0) {
      extension = name.substring(cut + 1);
    }
    return extension;
  }

  public static boolean exists(Context context, Uri uri) {
    try {
      return new File(toFilePath(context, uri)).exists();
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Returns the SHA-1 digest as hex without zero padding, so leading zero digits are dropped. It
   * returns "" on any error and is synchronized on the class.
   */
  public static synchronized String getHash(File fl) {
    try (FileInputStream inputStream = new FileInputStream(fl)) {
      int i;
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      int bufferSize = 64 * 1024;
      byte[] buffer = new byte[bufferSize];
      while ((i = inputStream.read(buffer, 0, bufferSize)) > 0) {
        digest.update(buffer, 0, i);
      }
      byte[] md5 = digest.digest();
      return new BigInteger(1, md5).toString(16);
    } catch (Exception e) {
    }
    return "";
  }

  /**
   * Matching is on the lowercase extension; a null name throws NullPointerException from
   * getFileExtension.
   */
  public static boolean isAudio(String file) {
    return Values.AUDIO_FILE_FILTER.contains(getFileExtension(file).toLowerCase());
  }

  public static boolean isVideo(String file) {
    return Values.VIDEO_FILE_FILTER.contains(getFileExtension(file).toLowerCase());
  }

  /**
   * Only all-lowercase or all-uppercase extensions match, so "photo.Jpg" returns false.
   */
  public static boolean isImage(String file) {
    if (file == null) {
      return false;
    }
    switch (FileUtils.getFileExtension(file)) {
      case "GIF":
      case "JPG":
      case "PNG":
      case "BMP":
      case "JPEG":
      case "gif":
      case "jpg":
      case "png":
      case "bmp":
      case "jpeg":
        return true;
    }
    return false;
  }

  /**
   * Cuts after the last occurrence of the first character code and tries the second only when the
   * first is absent. A null input is caught and returned as null.
   */
  public static String extractName(String file) {
    try {
      int pos = file.lastIndexOf(92);
      if (pos >= 0) {
        return file.substring(pos + 1);
      } else {
        pos = file.lastIndexOf(47);
        if (pos >= 0) {
          return file.substring(pos + 1);
        }
      }
    } catch (Exception e) {
    }
    return file;
  }

  /**
   * The resolver stream is tried first. If it is null or throws, the path from toFilePath is
   * opened, and errors from that step, such as an empty path, propagate.
   */
  public static InputStream openStream(Context context, Uri uri) throws Exception {
    try {
      InputStream is = context.getContentResolver().openInputStream(uri);
      if (is != null) {
        return is;
      }
    } catch (Exception e) {
    }
    return new FileInputStream(new File(toFilePath(context, uri)));
  }

  public static String md5(File f) throws Exception {
    String result;
    try (FileInputStream inputStream = new FileInputStream(f)) {
      int i;
      MessageDigest digest = MessageDigest.getInstance("MD5");
      int bufferSize = 64 * 1024;
      byte[] buffer = new byte[bufferSize];
      while ((i = inputStream.read(buffer, 0, bufferSize)) > 0) {
        digest.update(buffer, 0, i);
      }
      byte[] md5 = digest.digest();
      // BigInteger drops leading zeros, so the loop left-pads to the full 32 hex digits.
      result = new BigInteger(1, md5).toString(16);
      while (result.length() < 32) {
        result = 0 + result;
      }
    }
    return result;
  }
  
  public static String md5OrEmpty(File f) {
    try {
      return md5(f);
    } catch (Exception e) {
    }
    return "";
  }
  
  public static void open(Context context, File file) {
    try {
      Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
      String fileExt = FileUtils.getExtension(file).toLowerCase();
      Intent intent = new Intent(Intent.ACTION_VIEW);
      switch (fileExt) {
        case "pdf":
          intent.setDataAndType(uri, "application/pdf");
          break;
        case "png":
        case "gif":
        case "jpg":
        case "bmp":
        case "jpeg":
          intent.setDataAndType(uri, "image/*");
          break;
        case "txt":
          intent.setDataAndType(uri, "text/plain");
          break;
        case "rtf":
          intent.setDataAndType(uri, "application/rtf");
          break;
        case "mp3":
        case "ogg":
        case "wav":
          intent.setDataAndType(uri, "audio/*");
          break;
        case "3gp":
        case "mpg":
        case "mpeg":
        case "mp4":
        case "avi":
        case "mpe":
        case "mkv":
          intent.setDataAndType(uri, "video/*");
          break;
        case "doc":
        case "docx":
          intent.setDataAndType(uri, "application/msword");
          break;
        case "xls":
        case "xlsx":
          intent.setDataAndType(uri, "application/vnd.ms-excel");
          break;
        case "ppt":
        case "pptx":
          intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
          break;
        case "zip":
        case "rar":
          intent.setDataAndType(uri, "application/zip");
          break;
        default:
          intent.setDataAndType(uri, "*/*");
          break;
      }
      // NEW_TASK lets this start from a non-activity context, and the read grant lets the
      // receiving app open the content URI. Any failure, including no app to handle the intent,
      // ends in the invalid-file toast.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      context.startActivity(intent);
    } catch (Exception ex) {
      PopUpFactory.toast(context, R.string.msg_invalid_file);
    }
  }

  public static byte[] getBytes(File f) throws Exception {
    // available() only sizes the initial buffer; reading continues until end of stream.
    try (FileInputStream in = new FileInputStream(f); ByteArrayOutputStream out = new ByteArrayOutputStream(in.available())) {
      byte[] buffer = new byte[8192];
      int r;
      while ((r = in.read(buffer)) >= 0) {
        out.write(buffer, 0, r);
      }
      return out.toByteArray();
    }
  }

  /**
   * Creates or overwrites the file, replacing any previous content.
   */
  public static void saveBytes(byte[] bytes, File f) throws Exception {
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(bytes);
    }
  }

  /**
   * Produces the same 32-digit padded hex form as md5 and lets exceptions propagate.
   */
  public static String hashMD5(File f) throws Exception {
    try (FileInputStream inputStream = new FileInputStream(f)) {
      int i;
      MessageDigest digest = MessageDigest.getInstance("MD5");
      int bufferSize = 64 * 1024;
      byte[] buffer = new byte[bufferSize];
      while ((i = inputStream.read(buffer, 0, bufferSize)) > 0) {
        digest.update(buffer, 0, i);
      }
      byte[] md5 = digest.digest();
      String result = new BigInteger(1, md5).toString(16);
      while (result.length() < 32) {
        result = 0 + result;
      }
      return result;
    }
  }
}
