package com.talsatra.vpn.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.talsatra.vpn.utility.DateUtil;
import com.talsatra.vpn.utility.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A file import manager for folder actions
 *
 * @category Manager
 */
public class FileImportManager {

    private static final String TAG = "MainActivity";
    /**
     * This is public and mutable, and getFolderPath reads it on every call, so changing it moves
     * all later reads and writes.
     */
    public static String FOLDER_NAME="talsatraVPN";
    /**
     * The limit is in megabytes and is compared against the whole-megabyte quotient in isValid.
     */
    int MAX_FILE_SIZE = 5;


    /**
     * There is a single eager instance. Each getInstance call overwrites mContext, so every user
     * shares the last caller's context.
     */
    private static volatile  FileImportManager instance = new FileImportManager();
    Context mContext;
    FileUtils fileUtils;
    /**
     * These names are matched as plain substrings of the file text. The first entry in list order
     * that appears is reported.
     */
    ArrayList<String> invalidEncryptions = new ArrayList<String>(Arrays.asList("SEED-CBC","CAMELLIA-128-CBC","CAMELLIA-192-CBC","CAMELLIA-256-CBC"));


    private FileImportManager() {

    }

    /**
     * Get class instance
     * @return FileImportManager
     */
    public static FileImportManager getInstance(Context context)  {
        instance.mContext=context;
        return instance;
    }

    /**
     * Get absolute path of local folder
     * @return String
     */
    public String getFolderPath()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + FOLDER_NAME;
    }

    /**
     * Create local folder
     */
    public void prepareFolder()
    {
        File folder = new File(getFolderPath());
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        Log.d("FileImportManager:",success+":prepare_folder");

    }

    /**
     * Get file name from uri
     *
     * @return String
     */
    public String getFilename(Uri uri)
    {
        String fileInput = FileUtils.getPath(instance.mContext,uri);
        // If the path contains no '/', the whole path is returned.
        return fileInput.substring(fileInput.lastIndexOf("/") + 1);

    }

    /**
     * To get uri from file name
     *
     * @return Uri
     */
    public Uri getUriFromFilename(String filename)
    {
        String fullPath = getFolderPath() + "/" + filename;
        File file = new File(fullPath);
        return Uri.fromFile(file);
    }

    /**
     * To get file instance from file name
     *
     * @return File
     */
    public File getFileFromFilename(String filename)
    {
        String fullPath = getFolderPath() + "/" + filename;
        return new File(fullPath);
    }

    /**
     * To copy file to local folder
     *
     * @return String
     */
    public String copyFile(Uri uri) {
        prepareFolder();

        //Get file name
        String fileInput = FileUtils.getPath(instance.mContext,uri);
        String filename = fileInput.substring(fileInput.lastIndexOf("/") + 1);

        //generate new file name for file
        String newFilename = DateUtil.getEpochTime() + "|" + filename;

        //read content from file
        String content = readFromFile(new File(fileInput));
        Log.d("MainActivity","read " + content.length() + " chars");

        //generate new path for file
        String fileOutput = getFolderPath() + "/" + newFilename;

        //write content to new path
        writeToFile(new File(fileOutput), content);
        return newFilename;

    }

    /**
     * To check file encryption validation
     *
     * @return the first unsupported cipher found in the file, or an empty string
     */
    public String isEncryptionValid(Uri uri)
    {
        //Get file name
        String fileInput = FileUtils.getPath(instance.mContext,uri);

        //read content from file
        String content = readFromFile(new File(fileInput));

        //look for unsupported ciphers in the content
        for (int i=0;i<invalidEncryptions.size();i++)
        {
            if (content.indexOf(invalidEncryptions.get(i))!=-1){
                return invalidEncryptions.get(i);
            }
        }



        return "";

    }

    /**
     * To read content from file
     *
     * @return String
     */
    private String readFromFile(File file) {

        String ret = "";

        // This only logs. Reading is still attempted, and an IOException returns whatever lines
        // were read so far.
        if (!file.canRead()) {
                Log.d("MainActivity", "NOT READABLE");
            }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = "";
            while ((line = reader.readLine()) != null) {
                ret += "\n" + line;
            }
            reader.close();


        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * To write content to file
     */
    private void writeToFile(File file, String content) {
        try {

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("FileImportManager:",e.toString()+":WRITE_ERROR");
        }
    }

    /**
     * To check file is valid or not
     *
     * @return boolean
     */
    public boolean isValid(Uri uri, boolean cert) {
        String fileInput = FileUtils.getPath(instance.mContext,uri);
        String filename = fileInput.substring(fileInput.lastIndexOf("/") + 1);
        String[] parts = filename.split("\\.");
        // The extension is the text after the last '.'. The check is case-sensitive, so "CRT" is
        // not accepted.
        String extension = parts[parts.length-1];

        // cert=true accepts only .crt, and cert=false accepts only .ovpn.
        if ((extension.equals("crt") && cert) || (extension.equals("ovpn") && !cert)) {
            int fileSize = getFileSize(uri);
            Log.d("MainActivity",String.valueOf(fileSize));
            // Integer division floors. 6,291,455 bytes gives 5 and passes, while 6,291,456 gives 6
            // and fails.
            if (fileSize != -1 && fileSize/(1024*1024) <= MAX_FILE_SIZE ) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * To get file size from uri
     *
     * @return int
     */
    private int getFileSize(Uri uri){
        // Stays -1 when the stream cannot be opened or read, and isValid rejects -1.
        int size = -1;
        ContentResolver contentResolver = mContext.getContentResolver();
        try {
            InputStream inputStream = contentResolver.openInputStream(uri);
            size = inputStream.available();
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }
}
