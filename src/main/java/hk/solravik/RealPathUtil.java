/*
 * Turns a content URI from a media or file picker into a file-system path by reading the
 * MediaStore data column for that item. getRealPathFromURI picks a collection from the picker
 * type, then branches on API level. Below API 19 it queries the URI through a CursorLoader. From
 * API 19 it looks a document id up in the chosen collection, or queries the URI directly. Each
 * lookup returns an empty string when the URI is null or the query yields no row.
 */
package hk.solravik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import hk.solravik.ane.ANEPluginsContext;

public class RealPathUtil {

    @SuppressLint("NewApi")
    public static String getRealPathFromURI(int type, Context context, Uri uri){
        Uri baseURI;
        // Type is the picker action and picks the collection; any other value returns an empty
        // string without querying.
        if (type == ANEPluginsContext.GALLERY_IMAGE){
            baseURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (type == ANEPluginsContext.GALLERY_VIDEO){
            baseURI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (type == ANEPluginsContext.GALLERY_AUDIO){
            baseURI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (type == ANEPluginsContext.BROWSE_FILE){
            baseURI = MediaStore.Files.getContentUri("external");
        } else {
            return "";
        }

        // Both branches read the data column; baseURI and the id selection are used only from API
        // 19 on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){    //accounts android 4.3 (api 18) and lower
            return getRealPathFromURI_API11to18(MediaStore.MediaColumns.DATA , context, uri);
        }else{    //accounts android 4.4 (api 19) and above
            return getRealPathFromURI_API19(MediaStore.MediaColumns.DATA, baseURI, BaseColumns._ID + "=?", context, uri);
        }

    }

    /**
     * Reads one column from the first row of the result; the selection must hold exactly one
     * placeholder, which is bound to the id taken from the document id.
     */
    @SuppressLint("NewApi")
    public static String getRealPathFromURI_API19(String column, Uri baseURI, String selection, Context context, Uri contentUri) {

        String filePath = "";
        Cursor cursor = null;

        String wholeID = null;
        if(contentUri == null) return filePath;

        String contentUriStr = contentUri.toString();

        // A percent-encoded colon marks a document-provider URI, e.g. a document id "image:42" is
        // split to "42" and bound to the _ID selection in baseURI.
        if (contentUriStr.indexOf("%3A") >= 0) {
            // document URI: look the id up in the base collection
            wholeID = DocumentsContract.getDocumentId(contentUri);

            // Split at colon, use second item in the array
            String id = wholeID.split(":")[1];

            String[] column_id = { column };

            cursor = context.getContentResolver().query(baseURI, column_id, selection, new String[]{ id }, null);
        } else {
            // Other URIs are queried as given, with no selection.
            cursor = context.getContentResolver().query(contentUri, new String[] { column }, null, null, null);
        }

        int columnIndex;

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                columnIndex = cursor.getColumnIndex(column);

                filePath = cursor.getString(columnIndex);

            }

            // Closed whether or not a row was found.
            cursor.close();
        }

        return filePath;

    }

    /**
     * Same single-column lookup as the plain-URI branch of the API 19 method, but through
     * CursorLoader; calling loadInBackground directly runs the query on the calling thread.
     */
    public static String getRealPathFromURI_API11to18(String column, Context context, Uri contentUri) {

        String realPath = "";
        if(contentUri == null) return realPath;

        String[] proj = { column };
        CursorLoader cursorLoader = new CursorLoader(context, contentUri, proj, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();

        if(cursor != null){
            if(cursor.moveToFirst()){
                // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent,
                // instead of returning -1.
                int column_index = cursor.getColumnIndexOrThrow(column);
                realPath = cursor.getString(column_index);
            }
            cursor.close();
        }

        return realPath;

    }

    /**
     * Same lookup as the API 11 to 18 method, querying the content resolver directly without a
     * CursorLoader.
     */
    public static String getRealPathFromURI_BelowAPI11(String column, Context context, Uri contentUri){

        String realPath = "";
        if(contentUri == null) return realPath;

        String[] proj = { column };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                int column_index = cursor.getColumnIndexOrThrow(column);
                realPath = cursor.getString(column_index);
            }
            cursor.close();
        }
        return realPath;

    }

}
