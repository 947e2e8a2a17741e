/*
 * Keeps per-user, per-day file paths for sign-in records and reads the track log from them. init
 * must run first: it fixes a directory from the storage root, package name, user id and today's
 * date, and every path getter returns an empty string before that. readSignLog and readSignLogHis
 * parse comma-separated lines into positions and pass them to DouglasPeuckerUtil with the shared
 * epsilon. UpdatePositionDot rewrites the log so consumed lines end with "#", which readSignLog
 * skips when asked for dots.
 */
package com.tellefen.android.wgt.signIn;

import android.os.Environment;

import com.facebook.react.bridge.ReactApplicationContext;
import com.tellefen.android.wgt.base.DateUtils;
import com.tellefen.android.wgt.base.DouglasPeuckerUtil;
import com.tellefen.android.wgt.base.FileUtils;
import com.tellefen.android.wgt.base.User;
import com.tellefen.android.wgt.location.Position;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SignInService {

    private static volatile SignInService instance;
    private String signInRecordFileDirectory = "";
    private String signInLineFile = "";
    private String signInFile = "";

    private String locationFile = "";
    private String signInLineFile_His = "";
    private ReactApplicationContext context;
    private User user;
    /**
     * Static, so setEpsilon changes the tolerance passed to DouglasPeucker for every later read in
     * the process.
     */
    private static double epsilon = 0.0005;

    public void setEpsilon(double _epsilon) {
        epsilon = _epsilon;
    }

    public static SignInService getInstance() {
        if (instance == null) {
            synchronized (SignInService.class) {
                if (instance == null) {
                    instance = new SignInService();
                }
            }
        }
        return instance;
    }

    public String getSignInRecordFileDirectory() {
        return signInRecordFileDirectory;
    }
    public String getSignInLineFile() {
        return signInLineFile;
    }
    public String getSignInLineFile_His() {
        return signInLineFile_His;
    }
    public String getSignInFile() {
        return signInFile;
    }
    public String getLocationFile() {
        return locationFile;
    }


    /**
     * 初始化
     *
     * @param c
     * @param u
     */
    public void init(ReactApplicationContext c, User u) {
        this.context = c;
        this.user = u;
        // The date is fixed here, so the paths keep pointing at this day's folder until init runs
        // again; a user with id 7 gets a folder named like 7_yyyy-MM-dd.
        String date = DateUtils.getString(new Date(), "yyyy-MM-dd");
        String root = "";
        // Only the root differs between the two branches: shared external storage when it is
        // mounted, else the download cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            root = Environment.getExternalStorageDirectory().toString();
            signInRecordFileDirectory = root + File.separator + "wgt" + File.separator + c.getPackageName() + File.separator + user.getId() + "_" + date + File.separator;
        } else {
            root = Environment.getDownloadCacheDirectory().toString();
            signInRecordFileDirectory = root + File.separator + "wgt" + File.separator + c.getPackageName() + File.separator + user.getId() + "_" + date + File.separator;
        }
        this.signInLineFile = signInRecordFileDirectory + "signInLog.txt";
        this.signInLineFile_His = signInRecordFileDirectory + "signInLog_His.txt";
        this.signInFile = signInRecordFileDirectory + "signIn.txt";
        this.locationFile = signInRecordFileDirectory + "location.txt";
    }
    public List<Position> readSignLog(SignInNotag notag) {
        boolean isGetDot = notag.isDot();
        List<String> list = FileUtils.getFileLine(this.signInLineFile);
        List<Position> lineList = new ArrayList<>();
        int i = 0;
        for (String str : list) {
            // Counted before any skip, so the final value is the number of lines in the file,
            // including marked and short ones.
            i++;
            if (isGetDot == true && str.contains("#")) continue;
            String[] arr = str.split(",");
            // fields 1, 2 and 5 are read below
            if (arr.length < 6) continue;
            String lon = arr[1];
            String lat = arr[2];
            double accuracy = Double.valueOf(arr[5]);
            // Lines whose sixth field is above 25 are dropped; readSignLogHis applies no such
            // filter.
            if (accuracy > 25) continue;
            Position position = new Position();
            position.setLon(Double.parseDouble(lon));
            position.setLat(Double.parseDouble(lat));
            lineList.add(position);
        }
        // An empty list skips the simplification call and is returned as it is.
        if (lineList.size() != 0) {
            lineList = DouglasPeuckerUtil.DouglasPeucker(lineList, epsilon);
        }
        // Callers read this back through the same SignInNotag, which is how dingPosRecord gets its
        // line index.
        notag.setLineIndex(i);
        return lineList;
    }

    public void UpdatePositionDot(int index) {
        List<String> list = FileUtils.getFileLine(signInLineFile);
        for (int i = 0; i < list.size(); i++) {
            String line = list.get(i);
            if (line.contains("#")) continue;
            if (i >= index) break;
            list.set(i, line + "#");
        }
        // The full list, changed lines and untouched ones alike, is handed back to FileUtils for
        // the same log path.
        FileUtils.setFileData(getInstance().getSignInLineFile(), list);
    }

    /**
     * 获取历史数据
     *
     * @return
     */
    public List<Position> readSignLogHis() {
        List<String> list = FileUtils.getFileLine(this.signInLineFile_His);
        List<Position> lineList = new ArrayList<>();
        for (String str : list) {
            String[] arr = str.split(",");
            // fields 1, 2 and 5 are read below
            if (arr.length < 6) continue;
            String lon = arr[1];
            String lat = arr[2];
            Position position = new Position();
            position.setLon(Double.parseDouble(lon));
            position.setLat(Double.parseDouble(lat));
            lineList.add(position);
        }
        if (lineList.size() != 0) {
            lineList = DouglasPeuckerUtil.DouglasPeucker(lineList, epsilon);
        }
        return lineList;
    }


    /**
     * 判断 是否签退
     *
     * @return
     */
    public boolean checkIsSignIn() {
        // True when signIn.txt exists under the current day's folder.
        return FileUtils.checkExists(this.signInFile);
    }
}
