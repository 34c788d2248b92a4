/*
 * Keeps the per-package log folder under external storage (ais_script/<package name>) from
 * growing, and reads back the ends of recent logs. Both public methods build the same folder path
 * and create the folder when it is missing. Otherwise they collect only names ending in ".log",
 * sort them with FileUtils.logsNameSort and treat the end of the array as the newest logs.
 * deleteTheOutDateLogs trims on a background thread so that only the last mRemainLogsNum names
 * remain. getLogsContents runs on the caller's thread and joins readFileEndErrContents output for
 * the last mErrLogNum names. Any subdirectory in the folder makes either method stop without
 * acting.
 */
package ui.util.log_util;

import android.os.Environment;

import api.tcapi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import ui.util.FileUtils;

/**
 * 删除过期的日志
 */

public class DeleteLogUtil {
    /**
     * Used as a count of trailing sorted names to keep: with 35 logs, the first 5 sorted names are
     * deleted.
     */
    private static final int mRemainLogsNum = 30; //本地保留最近30份日志
    /**
     * Upper bound on how many logs getLogsContents reads; when there are fewer logs, all of them
     * are read.
     */
    private static final int mErrLogNum = 3; //读取的日志份数
    /**
     * Tail length in bytes used by readFileEndErrContents; a file no longer than this is read
     * whole.
     */
    private static final int SIZE = 512; // 读取的日志字节数


    /*
        删除过期的日志
     */
    public static void deleteTheOutDateLogs(){
        // The scan and the deletions run on a new unnamed thread, so the method returns at once
        // and the caller gets no signal when trimming has finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //获取日志保存位置
                String logFileLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                        "ais_script" + File.separator + tcapi.getMyPackName();
                File logFile = new File(logFileLoc);

                //文件夹不存在，则创建
                if(!logFile.exists()){
                    // A newly created folder holds no logs, so nothing else happens in this
                    // branch.
                    logFile.mkdirs();
                }else {
                    // list() can return null when the path is not a readable directory; both that
                    // case and an empty folder fall into the empty branch below, which does
                    // nothing.
                    String[] fileNames = logFile.list();
                    List<String> tempLogFileNameList = new ArrayList<>();

                    if(fileNames == null || fileNames.length <= 0){
                    }else {
                        for (String name : fileNames){
                            //不允许设置子文件夹
                            if(new File(logFile, name).isDirectory()){
                                // A single subdirectory ends the whole run before any deletion,
                                // even if .log names were already collected.
                                return;
                            }
                            String postFixName = null;
                            try {
                                // The suffix starts at the last dot, so "run.2.log" gives ".log"
                                // and "run.log.bak" gives ".bak". For a name with no dot,
                                // lastIndexOf returns -1 and substring throws; the exception is
                                // caught and postFixName stays null, so the name is skipped.
                                postFixName = name.substring(name.lastIndexOf("."));
                            }catch (IndexOutOfBoundsException e){
                                e.getMessage();
                            }catch (Exception e){
                                e.getMessage();
                            }
                            if(postFixName != null && ".log".equals(postFixName)){
                                tempLogFileNameList.add(name);
                            }
                        }
                        // The list is copied into an array and passed to logsNameSort; no result
                        // is assigned, so the code relies on that call reordering this array in
                        // place.
                        String[] logNameStrArr = new String[tempLogFileNameList.size()];
                        int i = 0;
                        for (String strLog : tempLogFileNameList){
                            logNameStrArr[i] = strLog;
                            i ++;
                        }
                        //文件名升序排序
                        FileUtils.logsNameSort(logNameStrArr);

                        //保留最近30份的日志文件
                        if(logNameStrArr.length > mRemainLogsNum){
                            // Deletes from index 0 upward, so the names sorted first are removed:
                            // with 35 names, j runs from 0 to 4 and the last 30 remain.
                            for (int j = 0; j < logNameStrArr.length - mRemainLogsNum; j ++){
                                //删除过期的日志文件、文件夹
                                FileUtils.deleteAllFilesOfDir(new File(logFileLoc + File.separator + logNameStrArr[j]));
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /*
        获取最近三份日志的结尾部分内容
     */
    public static String getLogsContents(){
        //获取日志保存位置
        String logFileLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                "ais_script" + File.separator + tcapi.getMyPackName();
        File logFile = new File(logFileLoc);

        //文件夹不存在，则创建
        if(!logFile.exists()){
            // After the folder is created, control falls through to the final return, so the
            // result is null.
            logFile.mkdirs();
        }else {
            String[] fileNames = logFile.list();
            List<String> tempLogFileNameList = new ArrayList<>();

            // An empty or unreadable folder yields null rather than an empty string.
            if(fileNames == null || fileNames.length <= 0){
                return null;
            }else {
                for (String name : fileNames){
                    //不允许设置子文件夹
                    if(new File(logFile, name).isDirectory()){
                        // Any subdirectory makes the result null, even when logs exist.
                        return null;
                    }
                    String postFixName = null;
                    try {
                        postFixName = name.substring(name.lastIndexOf("."));
                    }catch (IndexOutOfBoundsException e){
                        e.getMessage();
                    }catch (Exception e){
                        e.getMessage();
                    }
                    if(postFixName != null && ".log".equals(postFixName)){
                        tempLogFileNameList.add(name);
                    }
                }
                String[] logNameStrArr = new String[tempLogFileNameList.size()];
                int i = 0;
                for (String strLog : tempLogFileNameList){
                    logNameStrArr[i] = strLog;
                    i ++;
                }
                //文件名升序排序
                FileUtils.logsNameSort(logNameStrArr);
                //拼接最近几份日志的结尾内容
                String endContentLog;
                // With more than mErrLogNum logs, only the newest are read, newest first: for 5
                // sorted names, j takes 4, 3 and 2. With 3 or fewer, the else branch reads every
                // name, oldest first. With no .log files at all, it returns an empty string.
                if(logNameStrArr.length > mErrLogNum){
                    StringBuffer errStrBuf = new StringBuffer();
                    for (int j = logNameStrArr.length - 1; j >= logNameStrArr.length - mErrLogNum; j --){
                        //读取文件末尾一定内容的文件
                        endContentLog = readFileEndErrContents(logFileLoc + File.separator + logNameStrArr[j]);
                        // A null tail (missing file or read error) is appended by StringBuffer as
                        // the text "null"; each tail is followed by a newline.
                        errStrBuf.append(endContentLog);
                        errStrBuf.append("\n");
                    }
                    return errStrBuf.toString();
                }else {
                    StringBuffer errStrBuf = new StringBuffer();
                    for (int j = 0; j < logNameStrArr.length; j ++){
                        //读取文件末尾一定内容的文件
                        endContentLog = readFileEndErrContents(logFileLoc + File.separator + logNameStrArr[j]);
                        errStrBuf.append(endContentLog);
                        errStrBuf.append("\n");
                    }
                    return errStrBuf.toString();
                }
            }
        }
        return null;
    }
    /**
     * 读日志文件结尾SIZE个字节
     * @param fileName 日志文件名称
     * */
    public static String readFileEndErrContents(String fileName) {
        RandomAccessFile randomAccessFile;
        byte[] buf;
        int len;
        String fileContent = null;
        File file = new File(fileName);
        //判断文件是否存在
        if (null!=file && file.exists()) {
            try {
                randomAccessFile = new RandomAccessFile(fileName, "r");
                long fileLength = randomAccessFile.length();
                if (fileLength>SIZE) {
                    buf = new byte[SIZE];
                    //seek方法：向后移动文件读写指针
                    randomAccessFile.seek(fileLength-SIZE);
                    len = randomAccessFile.read(buf, 0, SIZE);
                    fileContent = new String(buf, 0, len).trim();
                }else{
                    // Here fileLength is at most SIZE, so the int cast keeps its value. For a
                    // zero-length file the array is empty, read returns 0 and the result is an
                    // empty string.
                    buf = new byte[(int) fileLength];
                    randomAccessFile.seek(0);
                    len = randomAccessFile.read(buf);
                    fileContent = new String(buf, 0, len).trim();
                }
                randomAccessFile.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileContent;
    }
}
