/*
 * Serves the game's "appinfo" protocol by reading the "command" field and turning contact, share
 * and like into Android intents for mailing, sharing and opening the store page. Each handler
 * queues its intent work with runOnUiThread and then answers result 0 at once, so the reply never
 * shows whether the intent started. Sharing first checks storage permission and looks for a cached
 * JPEG in a share folder on external storage. If there is none, it decodes the bundled asset and
 * writes it there. If neither yields a file, it falls back to a text-only share.
 */
package com.ralnoro.game.protocol;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.ralnoro.bridging.AbstractProtocol;
import com.ralnoro.game.ApplicationInfo;
import com.ralnoro.game.littledoctor.R;
import com.ralnoro.util.Proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class AppInfoImp extends AbstractProtocol {


    @Override
    public String getProtocolName() {
        return "appinfo";
    }

    @Override
    protected String handle() {
        JSONObject commandJson = getDataJsonObject();
        String command = commandJson.optString(COMMAND, "");
        // A missing or unknown command does nothing and still answers result 0.
        return command.equals(COMMAND_CONTACT) ? onContactUs(commandJson)
                : command.equals(COMMAND_SHARE) ? onShareUs(commandJson)
                : command.equals(COMMAND_LIKE) ? onLikeUs(commandJson)
                : "{\"result\" : 0}";
    }

    @Override
    protected void handleAsynchronous() {}

    /**
     * The reply is built before the queued mail work runs, so a missing activity still answers 0.
     */
    private String onContactUs(JSONObject json) {
        runOnUiThread(() -> sendMail());
        return "{\"result\" : 0}";
    }

    private String onShareUs(JSONObject json) {
        // From API 23 on, when write permission is not yet granted, the user is asked and this
        // call returns false, so this share command does nothing; sharing only happens on a later
        // share command once permission is held.
        if(verifyStoragePermissions(getActivity())) {
            runOnUiThread(() -> shareContent());
        }
        return "{\"result\" : 0}";
    }

    private String onLikeUs(JSONObject json) {
        runOnUiThread(() -> openMarketDetail());
        return "{\"result\" : 0}";
    }


    private void openMarketDetail() {
        // Uses this app's own package id, so the store opens this app's listing; unlike the mail
        // and share paths it does not check the activity for null first.
        String address = "market://details?id=" + getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse(address));
        getActivity().startActivity(marketIntent);
    }

    private void sendMail(){
        if (getActivity() != null) {
            Log.d(TAG, "send mail:" + getString(R.string.contact_email_addressee));
            Uri uri = Uri.parse("mailto:" + getString(R.string.contact_email_addressee));
            Intent email = new Intent(Intent.ACTION_SENDTO, uri);
            // The title resource is formatted with the application name first and the version name
            // second, so its placeholders must take them in that order.
            email.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.contact_email_title),
                    getApplicationName(), getVersionName()));
            email.putExtra(Intent.EXTRA_TEXT, "");
            getActivity().startActivity(Intent.createChooser(email, getString(R.string.contact_choose_title)));
        }
    }

    /**
     * Looks the activity up in the proxy registry on every call and returns null when nothing is
     * registered under "playerActivity", which is why callers check it.
     */
    private Activity getActivity() {
        return (Activity) Proxy.getProxy("playerActivity");
    }

    private void shareContent() {
        if (getActivity() != null) {
            String chooseTitle = getString(R.string.share_choose_title);
            String subjectTitle = String.format(getString(R.string.share_info_title), getApplicationName());
            String shareText = String.format(getString(R.string.share_info_content), getApplicationName(), getPackageName());
            // The version is part of the name, for example package "x.y.z" with version "1.0.4"
            // gives "x_y_z_share_104.jpg", so each new version writes its own cached image and
            // older files are left in place.
            String shareFileName = getPackageName().replace(".", "_") + "_share_" + getVersionName().replace(".", "") + ".jpg";
            Uri shareUri = getExistingShareFileUri(shareFileName);
            if (shareUri == null) {
                Log.d(TAG, "no, not find share file: " + getShareImageFilePath(shareFileName));
                // saveBitmap returns null when the asset cannot be read or the file cannot be
                // written, which leads to the plain-text share below.
                shareUri = saveBitmap(getImageFromAssetsFile("res/raw-assets/resources/share.jpg"), shareFileName); //read image from apk file and save it
            } else {
                Log.d(TAG, "yes, find share file: " + getShareImageFilePath(shareFileName));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            if(shareUri == null) {
                share.setType("text/plain");
            } else {
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, shareUri);
            }
            share.putExtra(Intent.EXTRA_SUBJECT, subjectTitle);
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            // The chooser is started from the player activity, and NEW_TASK is set on the inner
            // share intent handed to the chosen target.
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(Intent.createChooser(share, chooseTitle));
        }
    }

    /**
     * Returns null when the asset cannot be opened; BitmapFactory.decodeStream also yields null
     * for data it cannot decode, and saveBitmap then writes nothing.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = getActivity().getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
            Log.d(TAG, "asset-jpg读取成功:" + fileName);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "asset-jpg读不到:" + fileName);
        }
        return image;
    }

    private Uri saveBitmap(Bitmap bm, String picName) {
        Uri uri = null;
        try {
            if (bm != null) {
                File f = new File(getShareImageFilePath(picName));
                // An existing file is reused and overwritten rather than recreated; the bitmap is
                // written at JPEG quality 50.
                if (f.exists() || f.createNewFile()) {
                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
                        out.flush();
                    } finally {
                        // Closing in finally releases the stream even when compress or flush
                        // throws; that IOException is then caught below and the method returns
                        // null.
                        out.close();
                    }
                    Log.d(TAG, "asset-files保存图片成功");
                    uri = Uri.fromFile(f);
                } else {
                    Log.d(TAG, "asset-files文件创建失败");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "asset-files保存图片失败");
        }
        return uri;
    }

    private Uri getExistingShareFileUri(String picName) {
        File f = new File(getShareImageFilePath(picName));
        return f.exists() ? Uri.fromFile(f) : null;
    }

    /**
     * Creates the share folder as a side effect on each call. A failed mkdirs is only logged and
     * the path is still returned, so a later write there fails and is caught by saveBitmap.
     */
    private String getShareImageFilePath(String fileName) {
        String SHARE_PATH = Environment.getExternalStorageDirectory()+ "/com.ralnoro.game/share/";
        File file = new File(SHARE_PATH);
        if(!file.exists() && !file.mkdirs()) {
            Log.d(TAG, SHARE_PATH + " create sharePath failed");
        }
        return SHARE_PATH + fileName;
    }

    /**
     * Copies a readable regular file in 1024-byte chunks after creating the target's folders and
     * deleting any old target. It returns true only when the whole copy finishes, and false when
     * the source is missing or unreadable or the copy throws. An IOException from closing the
     * streams after a failure still propagates.
     */
    private boolean copyFile(String fromPath, String toPath) throws IOException {
        boolean result = false;
        File fromFile = new File(fromPath);
        File toFile = new File(toPath);
        if(fromFile.exists() && fromFile.isFile() && fromFile.canRead()) {
            if(!toFile.getParentFile().exists()) {
                toFile.getParentFile().mkdirs();
            }
            if(toFile.exists()){
                toFile.delete();
            }
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try{
                fis = new FileInputStream(fromFile);
                fos = new FileOutputStream(toFile);
                int count;
                byte [] buffer = new byte[1024];
                while((count = fis.read(buffer)) > 0){
                    fos.write(buffer, 0,count);
                }
                fis.close();
                fos.close();
                return true;
            }catch(Exception e){
                e.printStackTrace();
                if(fis!=null){
                    fis.close();
                }
                if(fos!=null){
                    fos.close();
                }
            }
        }
        return result;
    }

    private boolean verifyStoragePermissions(Activity activity) {
        boolean permissionOK = false;
        if(activity != null) {
            // Check if we have write permission
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//runtime permissions only exist from API 23 on
                return true;
            }
            // Read and write are requested together under request code 1, but only write
            // permission is checked below.
            int REQUEST_EXTERNAL_STORAGE = 1;
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            permissionOK = true;
            try {
                int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // We don't have permission so prompt the user
                    ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                    permissionOK = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                permissionOK = true;//assume return true if meet exception
            }
        }
        return permissionOK;
    }


    /**
     * Dereferences the player activity without a check; its callers, sendMail and shareContent,
     * call it only after confirming the activity is not null.
     */
    private String getString(int resId) {
        return getActivity().getString(resId);
    }

    /**
     * Version, package and application name all come from the shared ApplicationInfo, so the mail
     * title, share text and cache file name stay consistent.
     */
    private String getVersionName() {
        return ApplicationInfo.getVersionName();
    }

    private String getPackageName() {
        return ApplicationInfo.getPackageName();
    }

    private String getApplicationName() {
        return ApplicationInfo.getApplicationName();
    }

    /**
     * Keys and values read from the command JSON in handle; any other command value falls through
     * to the default reply.
     */
    private static final String COMMAND = "command";
    private static final String COMMAND_SHARE = "share";
    private static final String COMMAND_LIKE = "like";
    private static final String COMMAND_CONTACT = "contact";
}
