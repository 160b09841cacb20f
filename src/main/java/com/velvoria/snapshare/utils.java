/*
 * Provides static helpers for logging, checking external storage, building the app's directory
 * tree on shared storage, making random permutations and reading or writing whole text files.
 * Constructing an instance stores the context in a static field, loads the default shared
 * preferences and calls initSDDir. initSDDir calls checkSD and fills the static File fields. Code
 * that reads those fields needs that construction, or a direct initSDDir call, to have run first.
 * Storage state lives in static fields shared by every caller, so each check overwrites the
 * previous result.
 */
package com.velvoria.snapshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

public class utils {

    private static final String TAG = "Utils";
    public static final String appPn = "com.velvoria.snapshare";
    public static final String debug_mode="";
    private static Context ctx;
    public static File fdirProcessing;
    public static File fdirPhotos;
    public static File fdirDB;
    public static File fdirVelvoria;
    public static File fdirApp;
    public static File SDCardRoot;
    public static File fdirHdpi;
    public static File fdirMdpi;
    public static File fdirLdpi;
    public static File fDB;
    public static File fdirSave;
    public static File fdirBackground;
    public static File fdirExplore;

    private static SharedPreferences appPrefs;

    public static boolean DEBUG_ACTIVATED=false;

    public static String[] random_list_util = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j",
            "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16",
            "17", "18", "19", "20"};

    /**
     * Index 0 means readable and index 1 means writable; checkSD fills and returns this same
     * array, so a held reference changes on the next check.
     */
    public static boolean[] sdAvailable={false,false};
    public static boolean mExternalStorageAvailable = false;
    public static boolean mExternalStorageWriteable = false;
    public static String extension_dir_temp="_temp";
	public static final String publisherStr = "https://play.google.com/store/apps/developer?id=Sample+Studio&hl=en";
	/**
	 * Built by appending the package name as the id parameter.
	 */
	public static final String urlMarket = "https://play.google.com/store/apps/details?id="+appPn+"";
    public static final String urlArchives = "http://archives.example/api/data/archives";
    public static File fdirTemp;

    /**
     * Construction sets static state, so a later construction replaces the stored context and
     * preferences for every caller.
     */
    public utils(Context ct){
        this.ctx=ct;
        appPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        initSDDir();
    }

    public static void setLog(String str) {
        setLog(str,TAG);
    }

    public static void setLog(String str,String TAG) {
        // Messages are dropped unless DEBUG_ACTIVATED is set; the tag passed in overrides the
        // class tag, and each message is prefixed with a run of # signs.
        if(DEBUG_ACTIVATED==true){
            Log.i(TAG, "############" + str);
        }
    }

    /**
     * Maps the storage state to two flags: mounted gives readable and writable, mounted read-only
     * gives readable only, and any other state gives neither.
     */
    public static boolean[] checkSD(){
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }
        sdAvailable[0]=mExternalStorageAvailable;
        sdAvailable[1]=mExternalStorageWriteable;
        return sdAvailable;
    }

    /**
     * Rebuilds every path even when storage is unavailable, but creates directories only when
     * storage is writable. Returns true once the creation branch runs without throwing. The mkdirs
     * results are not checked, so true does not show that the directories exist.
     */
    public static boolean initSDDir(){
        boolean isCreated=false;
        checkSD();
        SDCardRoot=Environment.getExternalStorageDirectory();
        // File(parent, child) still nests a child that starts with "/", e.g. camera ends up at
        // <storage root>/velvoria/snapshare/camera.
        fdirVelvoria=new File(SDCardRoot,"/velvoria");
        fdirApp=new File(fdirVelvoria,"/snapshare");
        fdirProcessing=new File(fdirApp,"/processing");
        fdirPhotos=new File(fdirApp,"/camera");
        fdirHdpi=new File(fdirApp,"/hdpi");
        fdirMdpi=new File(fdirApp,"/mdpi");
        fdirLdpi=new File(fdirApp,"/ldpi");
        fdirDB=new File(fdirApp,"/databases");
        // fDB is a file path inside the databases directory, not a directory itself, so it is not
        // created below.
        fDB=new File(fdirDB,"/snapshare");
        fdirTemp=new File(fdirApp,"/temp");
        fdirSave=new File(fdirApp,"/save");
        fdirBackground=new File(fdirApp,"/background");
        fdirExplore=new File(fdirApp,"/explore");
        try{
            if(mExternalStorageWriteable==true){
                if(!fdirVelvoria.exists()){fdirVelvoria.mkdirs();};
                if(!fdirApp.exists()){fdirApp.mkdirs();};
                if(!fdirHdpi.exists()){fdirHdpi.mkdirs();};
                if(!fdirProcessing.exists()){fdirProcessing.mkdirs();};
                if(!fdirPhotos.exists()){fdirPhotos.mkdirs();};
                if(!fdirMdpi.exists()){fdirMdpi.mkdirs();};
                if(!fdirLdpi.exists()){fdirLdpi.mkdirs();};
                if(!fdirDB.exists()){fdirDB.mkdirs();};
                if(!fdirTemp.exists()){fdirTemp.mkdirs();};
                if(!fdirSave.exists()){fdirSave.mkdirs();};
                if(!fdirBackground.exists()){fdirBackground.mkdirs();};
                if(!fdirExplore.exists()){fdirExplore.mkdirs();};
                isCreated=true;
            }
        }
        catch(Exception e){
            Log.i(TAG, "########## error in creating storage dir utils 799");
        }
        return isCreated;
    }

    /**
     * Returns 0 to n-1 in random order; for example, n=3 might give [2, 0, 1], and n of zero or
     * less gives an empty list.
     */
    public static ArrayList<Integer> genperm(int n)
    {
        ArrayList<Integer> temp=new ArrayList<Integer>();
        for(int i=0;i<n;i++)
        {
            temp.add(i);
        }
        Collections.shuffle(temp);
        return temp;
    }

    /**
     * Returns the file's lines without line terminators, decoded with the platform default
     * charset. A missing file or a read error yields the lines gathered so far, possibly none, and
     * the result is never null.
     */
    public static ArrayList<String> readData(String filepath){
        ArrayList<String> readString=new ArrayList<String>();
        BufferedReader r=null;
        try{
            File f=new File(filepath);
            if(f.exists()){
                FileInputStream fIn = new FileInputStream(f.toString());
                r = new BufferedReader(new InputStreamReader(fIn));
                String line;
                while ((line = r.readLine()) != null) {
                    readString.add(line);
                }
                r.close();
            }
        }
        catch(Exception e)
        {
            // Closes the reader only if the error came after it was created; a failure while
            // closing is ignored.
            try{ if(r!=null) r.close(); }catch(IOException e2){}
        }
        return readString;
    }

    /**
     * Replaces any existing content; returns false when writing throws, the error being logged.
     */
    public static boolean writeData(String filepath,String data){
        FileOutputStream out=null;
        try {

            File f=new File(filepath);
            // The false append flag truncates any existing file; a missing parent directory makes
            // this throw, which leads to the false return.
            out=new FileOutputStream(f,false);
            OutputStreamWriter osw=new OutputStreamWriter(out);
            osw.write(data);
            osw.flush();
            osw.close();
        }
        catch(Exception e){
            Log.i(TAG, "Write data error 87698:" + e.toString());
            try{ if(out!=null) out.close(); }catch(IOException e2){}
            return false;
        }
        return true;
    }

    /**
     * These are instance fields, so each new utils gets its own copy; data_mat holds a single row
     * of 32 values, the count given by nbDim.
     */
    public  int nbCenters=100;
    public  int nbDim=32;
    public double[][] data_mat=new double[][] { { 0.527827, 0.633795, 0.688166, 0.446219, 0.662499, 0.772323, 0.313677, 0.655405, 0.649175, 0.430784, 0.652951, 0.166819, 0.193276, 0.787671, 0.315128, 0.262084, 0.540626, 0.725866, 0.674974, 0.18583, 0.195767, 0.367437, 0.721802, 0.243316, 0.76361, 0.758999, 0.253049, 0.459995, 0.829259, 0.377913, 0.664985, 0.408948} };
    public boolean amazon_activated=false;

}
