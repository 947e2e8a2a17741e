/*
 * Reads single tile images from the tiles table of an MBTiles SQLite file, keyed by zoom level,
 * column and row. init must open the database before getInputStream is called, and the connection
 * then stays open read-only for the reader's lifetime.
 */
package com.tellefen.android.wgt.mapview;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class MBTilesReader {


    public static final String COL_TILES_ZOOM_LEVEL = "zoom_level";
    public static final String COL_TILES_TILE_COLUMN = "tile_column";
    public static final String COL_TILES_TILE_ROW = "tile_row";
    public static final String COL_TILES_TILE_DATA = "tile_data";
    public static final String TABLE_TILES = "tiles";

    private SQLiteDatabase mDatabase;

    /**
     * NO_LOCALIZED_COLLATORS keeps Android from setting up its locale metadata, which a read-only
     * open could not write.
     */
    public void init(File sqliteFile) throws Exception {
        mDatabase = SQLiteDatabase.openDatabase(sqliteFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
    /**
     * The parameters arrive as x, y, zoom but are bound in zoom, column, row order. Returns null
     * when no row matches or any error is thrown.
     */
    public InputStream getInputStream(String xIndex, String yIndex, String zoom) {
        InputStream input = null;
        try {

            String[] columns = new String[] { COL_TILES_TILE_DATA };
            String selection = COL_TILES_ZOOM_LEVEL + "=? and " + COL_TILES_TILE_COLUMN + "=? and " + COL_TILES_TILE_ROW + "=?";

            // This order must line up with the three placeholders in the selection string.
            String[] selectionArgs = new String[] { zoom, xIndex, yIndex };
            Cursor cursor = mDatabase.query( TABLE_TILES,
                    columns,
                    selection,
                    selectionArgs, null, null, null );

            byte[] tile = null;
            // Only the first matching row is read. An empty result leaves tile null, so the method
            // returns null.
            if( cursor.getCount() != 0 ) {
                cursor.moveToFirst();
                tile = cursor.getBlob( 0 );
                input = new ByteArrayInputStream(tile);
            }
            cursor.close();
            if( tile != null ) {
                return input;
            }
        } catch( Throwable e ) {
        }
        return null;
    }

}
