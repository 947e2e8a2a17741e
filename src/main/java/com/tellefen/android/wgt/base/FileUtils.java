/*
 * Reads and writes files given by path, or assets through an AssetManager. Files can be read as a
 * byte array, a list of lines or one string. Writing either replaces a file, with setFileData
 * creating missing parent directories found through getFilePath, or appends to it with
 * appendFileData. Most I/O failures are caught and printed instead of thrown. Readers then return
 * null, an empty or partial list, or an empty string.
 */
package com.tellefen.android.wgt.base;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件存储相关的工具类;
 *
 */
public class FileUtils {

    /**
     * 获取指定文件的byte[];
     *
     * @param path
     * @return byte[] of the file;
     */
    public static byte[] getFileBytes(String path) {
        // The buffer is sized from available() and filled by a single read(). Returns null if the
        // file cannot be opened or read. The stream is closed either way.
        File file = new File(path);
        try (InputStream is = new FileInputStream(file)) {
            int size = is.available();
            byte buffer[] = new byte[size];
            is.read(buffer);
            return buffer;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the path version, but the asset stream is closed in finally, and any exception gives
     * null.
     */
    public static byte[] getFileBytes(AssetManager assets, String path) {
        InputStream is = null;
        try {
            is = assets.open(path);
            int size = is.available();
            byte buffer[] = new byte[size];
            is.read(buffer);
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Lines come back without their terminators. A missing file gives an empty list, and a read
     * error part-way gives the lines read so far.
     */
    public static List<String> getFileLine(String path) {
        List<String> lines = new ArrayList<String>();
        try {
            FileInputStream streamRead = new FileInputStream(path);

            DataInputStream d = new DataInputStream(streamRead);

            String line = null;
            while ((line = d.readLine()) != null) {
                lines.add(line);
            }

            d.close();
            streamRead.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lines;
    }

    /**
     * 获取指定文件的内容;
     *
     * @param path
     * @return String of the file;
     */
    public static String getFileData(String path) {
        try {
            File urlFile = new File(path);
            if (!urlFile.exists()) {
                // A path that does not exist yields an empty string rather than an error.
                return "";
            }
            InputStreamReader isr = null;
            BufferedReader br = null;

            FileInputStream fis = new FileInputStream(urlFile);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            StringBuffer buffer = new StringBuffer("");
            String currentLine = "";
            while (null != (currentLine = br.readLine())) {
                // Lines are joined with no separator, so a file holding "a", newline, "b" reads as
                // "ab".
                buffer.append(currentLine);
            }
            String result = buffer.toString();

            fis.close();

            return result;
        } catch (Exception e) {
            Log.d("read file error", e.getMessage());
        }
        return "";
    }

    /**
     * Asset version of the text read: same joining of lines, with the reader chain closed
     * outermost first in finally, and an empty string on failure.
     */
    public static String getFileData(AssetManager assets, String path) {
        InputStream isr = null;
        InputStreamReader isrReader = null;
        BufferedReader br = null;
        try {
            isr = assets.open(path);
            isrReader = new InputStreamReader(isr, "UTF-8");
            br = new BufferedReader(isrReader);
            StringBuffer buffer = new StringBuffer("");
            String currentLine = "";
            while (null != (currentLine = br.readLine())) {
                buffer.append(currentLine);
            }
            return buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (isrReader != null) {
                    isrReader.close();
                }
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    public static String getFilePath(String path) {
        // Returns the text before the last "/", e.g. "/sdcard/a/b.txt" gives "/sdcard/a". A path
        // with no "/" makes lastIndexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        return path.substring(0, path.lastIndexOf("/"));
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void appendFileData(String path, String data) {
        try {
            // FileWriter with append set to true adds to the end and uses the platform default
            // charset, whereas setFileData always encodes UTF-8.
            FileWriter writer = new FileWriter(path, true);
            writer.write(data);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void appendFileData(String path, List<String> data) {
        try {
            FileWriter writer = new FileWriter(path, true);
            for (String str : data) {
                writer.write(str);
                // Each string is followed by CRLF, so ["a","b"] appends "a\r\nb\r\n".
                writer.write("\r\n");
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean checkExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * 写入String;
     *
     * @param path
     * @param data
     */
    public static void setFileData(String path, String data) {
        // Parent directories and the file are created first. If createNewFile fails, that is only
        // printed and the write is still attempted.
        String parent = getFilePath(path);
        File fileDir = new File(parent);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File appFile = new File(path);

        if (!appFile.exists()) {
            try {
                appFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // FileOutputStream without append truncates, so earlier contents are replaced.
            FileOutputStream fosAfter = new FileOutputStream(appFile);
            fosAfter.write(data.getBytes("UTF-8"));
            fosAfter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入List-String;
     *
     * @param path
     * @param data
     */
    public static void setFileData(String path, List<String> data) {
        String parent = getFilePath(path);
        File fileDir = new File(parent);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File appFile = new File(path);

        if (!appFile.exists()) {
            try {
                appFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            FileOutputStream fosAfter = new FileOutputStream(appFile);
            for (String str : data) {
                // Each string is written as UTF-8 and then followed by CRLF.
                fosAfter.write(str.getBytes("UTF-8"));
                fosAfter.write("\r\n".getBytes("UTF-8"));
            }

            fosAfter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
