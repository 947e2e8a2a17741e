package com.tellefen.android.wgt.mapview;

import java.io.File;
import java.io.InputStream;
import java.util.regex.Pattern;

public class MBTilesReaderInstance {
    private static volatile MBTilesReaderInstance instance = null;

    private MBTilesReader tilesReader = null;

    /**
     * The MBTiles file; the session init may name another one before the first tile is read.
     */
    public static String dbPath = "/storage/emulated/0/$MuMu共享文件夹/hj15-18.mbtiles";

    /**
     * Created once. The volatile field and the second null check under the lock stop two threads
     * from creating separate instances, and it is published only after init.
     */
    public static MBTilesReaderInstance getInstance() {
        if (instance == null) {
            synchronized (MBTilesReaderInstance.class) {
                if (instance == null) {
                    MBTilesReaderInstance created = new MBTilesReaderInstance();
                    created.init();
                    instance = created;
                }
            }
        }
        return instance;
    }

    private void init() {
        tilesReader = new MBTilesReader();
        File sqliteFile = new File(dbPath);

        // A failed open is only printed. The instance is kept, and every later getImage returns
        // null.
        try {
            tilesReader.init(sqliteFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public InputStream getImage(String tileUrl) {
        // tile url   mbtiles://{z}/{x}/{y}.png
        String[] ss = tileUrl.replace("mbtiles://", "").split(Pattern.quote("/"));
        String x = ss[1];
        String y = ss[2].replace(".png", "");
        String z = ss[0];

        // y is used as tile_row unchanged.
        return tilesReader.getInputStream(x, y, z);
    }

}
