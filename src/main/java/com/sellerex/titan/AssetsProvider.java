/*
 * Serves the app's bundled assets to content URIs by returning asset file descriptors. Insert,
 * update, delete, query and getType do nothing and return 0 or null. On creation it only reports
 * the start and end of provider setup to Sentry's AppStartMetrics.
 */
package com.sellerex.titan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import io.sentry.android.core.performance.AppStartMetrics;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AssetsProvider extends ContentProvider {
    public AssetsProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        AppStartMetrics.onContentProviderCreate(this);
        AppStartMetrics.onContentProviderPostCreate(this);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        // The base implementation passes on to the five-argument query, so this also returns null.
        return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetManager assetManager = getContext().getAssets();
        // Drops the leading slash, e.g. a URI path of /sounds/click.ogg opens the asset
        // sounds/click.ogg.
        String path = uri.getPath().substring(1, uri.getPath().length());

        if(path == null) {
            throw new FileNotFoundException();
        } else {
            try {
                AssetFileDescriptor fd = assetManager.openFd(path);
                return fd;
            } catch (IOException e) {
                // Missing or compressed asset: no descriptor
            }
        }

        // Reached only when openFd throws, so callers get null rather than an exception.
        return null;
    }
}
