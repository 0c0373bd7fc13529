package com.qihoo.safe.connect.provider;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Table, selection and arguments of one provider call. The table is the uri's first path segment;
 * a second segment is a row id, which is added to the caller's selection as "_id=?".
 */
class QueryParams {
    public final String table;
    public final String selection;
    public final String[] selectionArgs;

    QueryParams(Uri uri) {
        this(uri, null, null);
    }

    QueryParams(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        this.table = segments.get(0);
        if (segments.size() < 2) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            return;
        }
        this.selection = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        this.selectionArgs = new String[extra + 1];
        this.selectionArgs[0] = segments.get(1);
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, this.selectionArgs, 1, extra);
        }
    }
}
