/*
 * Sends a finished artwork, pattern, brush or palette to a share target: the system chooser,
 * another app through intents, the PEN.UP client, or a background HTTP upload to the user's
 * account. launchShareOptions first copies the project's full preview into the cache as
 * preview_full.jpg. It then picks by file extension between the system chooser and an in-app menu
 * whose entries call the send methods. Account uploads first check the login, and for artwork also
 * a stored terms flag. Most upload tasks open one static UploadDialog before running and close it
 * afterwards, and the PEN.UP path keeps one static client plus a pending file that is handed over
 * when the client connects.
 */
package com.dalvetec.painter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.account.AccountInfo;
import com.dalvetec.infinitestudio.account.LoginActivity;
import com.dalvetec.infinitestudio.account.UploadDialog;
import com.dalvetec.infinitestudio.utils.Debugger;
import com.dalvetec.infinitestudio.utils.HttpFileUploader;
import com.samsung.android.penup.ArtworkApi;
import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.ResourceCallback;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.Scope;
import com.samsung.android.penup.model.ArtworkResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareManager
{
    /**
     * Preference key holding a boolean that defaults to false. The accept button in
     * showUploadPolicy sets it, and sendToInfiniteStudioAccount reads it before an artwork upload.
     */
    public static final String PREF_COMMUNITY_ACCEPTED_TERMS = "PREF_COMMUNITY_ACCEPTED_TERMS";

    /**
     * Holds only the most recently launched upload dialog. A second launchUploadDialog before
     * dismissal replaces the reference, so dismissUploadDialog can reach only the latest one.
     */
    private static UploadDialog uploadDialog;

    public static void sendToInstagram(Context activity, File file)
    {
        // a launch intent only exists when Instagram is installed
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage("com.instagram.android");

        if(intent != null)
        {
            String hashtags = Strings.get(R.string.hash_tag);
            // The challenge hashtags are appended to the app's own hashtag only when PainterLib
            // reports challenge corrections disabled.
            if(PainterLib.getChallengeCorrectionsDisabled())
            {
                hashtags += " #inktober #inktober2019";
            }

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setPackage("com.instagram.android");
            try
            {
                i.putExtra(Intent.EXTRA_TEXT, hashtags);
                // insertImage copies the image into the device's media store and returns a content
                // URI string, or null on failure. On null the intent goes out with no stream and
                // carries only the hashtag text.
                String inserted = MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getPath(), "Artwork", "Created in Infinite Painter");
                if(inserted != null)
                {
                    i.putExtra(Intent.EXTRA_STREAM, Uri.parse(inserted));
                }
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
            i.setType("image/jpeg");
            activity.startActivity(i);
        }
        else
        {
            // Without the app installed, this opens its store listing through the market scheme.
            // FLAG_ACTIVITY_NEW_TASK lets the listing start even when the Context is not an
            // Activity.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + "com.instagram.android"));
            activity.startActivity(intent);
        }

    }

    public static void sendToInfiniteStudioAccount(final Activity activity, final File file)
    {
        AccountInfo info = new AccountInfo(activity);

        // There are three outcomes. Not logged in opens LoginActivity in registration mode and
        // uploads nothing. Logged in without accepted terms shows the policy and uploads only on
        // accept. Otherwise the upload starts at once.
        if(!info.isUserLoggedIn())
        {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("REGISTER_NEW_USER_KEY", true);
            activity.startActivity(intent);
        }
        else if(!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREF_COMMUNITY_ACCEPTED_TERMS, false))
        {
            // This listener runs from the accept handler after the flag is saved. A decline leaves
            // the file unsent, and the policy appears again on the next attempt.
            showUploadPolicy(activity, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    new UploadTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
                }
            });
        }
        else
        {
            // THREAD_POOL_EXECUTOR runs the upload in parallel rather than queuing it behind other
            // AsyncTasks on the default serial executor.
            new UploadTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        }
    }

    public static void sendToFacebook()
    {
    }

    public static void sendToTwitter()
    {

    }

    /**
     * Shows the upload terms in a CustomDialog. Accept stores PREF_COMMUNITY_ACCEPTED_TERMS and
     * then calls the listener, which may be null. Decline only dismisses.
     */
    public static void showUploadPolicy(final Activity activity, final View.OnClickListener listener)
    {
        final CustomDialog d = new CustomDialog(activity);
        d.show();

        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.legal_uploads, null);

        d.setView(view);
        d.setPositiveButton(Strings.get(R.string.accept), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                d.dismiss();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                // commit writes synchronously, so the flag is saved before the listener starts the
                // upload.
                preferences.edit().putBoolean(PREF_COMMUNITY_ACCEPTED_TERMS, true).commit();
                if(listener != null)
                {
                    listener.onClick(v);
                }
            }
        });
        d.setNegativeButton(Strings.get(R.string.decline), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                d.dismiss();
            }
        });
    }

    public static void sendUserProfileImageToInfiniteStudioAccount(final Context activity, Uri uri)
    {
    }

    /**
     * Same login gate as the artwork upload but with no terms check. patternName becomes the
     * upload's name field.
     */
    public static void sendPatternToInfiniteStudioAccount(Context activity, File file, String patternName)
    {
        AccountInfo info = new AccountInfo(activity);

        if(!info.isUserLoggedIn())
        {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("REGISTER_NEW_USER_KEY", true);
            activity.startActivity(intent);
        }
        else
        {
            UploadPatternTask task = new UploadPatternTask(activity, patternName);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        }
    }

    /**
     * Takes a path string rather than a File; UploadBrushTask wraps it in a File on the background
     * thread.
     */
    public static void sendBrushToInfiniteStudioAccount(Context activity, String file, String brushName)
    {
        AccountInfo info = new AccountInfo(activity);

        if(!info.isUserLoggedIn())
        {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("REGISTER_NEW_USER_KEY", true);
            activity.startActivity(intent);
        }
        else
        {
            UploadBrushTask task = new UploadBrushTask(activity, brushName);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        }
    }

    /**
     * Same shape as the brush upload: a login gate, then an UploadPaletteTask given the path
     * string and the palette name.
     */
    public static void sendPaletteToInfiniteStudioAccount(Context activity, String file, String name)
    {
        AccountInfo info = new AccountInfo(activity);

        if(!info.isUserLoggedIn())
        {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("REGISTER_NEW_USER_KEY", true);
            activity.startActivity(intent);
        }
        else
        {
            UploadPaletteTask task = new UploadPaletteTask(activity, name);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        }
    }

    /**
     * Built by the first sendToPenUp and reused afterwards; every later call goes through
     * sendFileToPenUp.
     */
    private static PenupClient sPenupClient;

    /**
     * File waiting to be sent once the client connects.
     */
    private static File sPendingPenUpFile;

    public static void sendToPenUp(final Context activity, final File file)
    {
        try
        {
            // On the first call the file is stored as pending, the client is built with its
            // callback and scopes, and connect is called. A second call before the connection
            // completes takes the else branch, where sendFileToPenUp finds the client
            // disconnected, overwrites the pending file and calls connect again, so only the
            // latest file is sent.
            if (sPenupClient == null)
            {
                // The connection callback sends whichever file is pending when a connection is
                // made.
                sPendingPenUpFile = file;
                PenupClient.Builder builder = new PenupClient.Builder(activity);
                builder.setClientId("YOUR_PENUP_CLIENT_ID");
                builder.setCallback(new PenupClient.ConnectionCallback()
                {
                    @Override
                    public void onConnected()
                    {
                        // The pending file is taken and cleared before sending, so a later
                        // onConnected does not post the same file again.
                        File pending = sPendingPenUpFile;
                        sPendingPenUpFile = null;
                        if (pending != null)
                        {
                            sendFileToPenUp(activity, pending);
                        }
                    }

                    @Override
                    public void onConnectionFailed(ResponseResult responseResult)
                    {
                    }
                });
                builder.addScope(Scope.READ_MY_RESOURCES);
                builder.addScope(Scope.READ_RESOURCES);
                builder.addScope(Scope.POST_RESOURCES);

                sPenupClient = builder.build();

                if (!sPenupClient.isConnected())
                {
                    sPenupClient.connect();
                }
            }
            else
            {
                sendFileToPenUp(activity, file);
            }
        }
        catch (Exception e)
        {
        }

    }

    /**
     * If the client is disconnected this stores the file as pending and reconnects; the file is
     * sent when onConnected arrives.
     */
    private static void sendFileToPenUp(Context activity, File file)
    {
        if (!sPenupClient.isConnected())
        {
            sPendingPenUpFile = file;
            sPenupClient.connect();
        }
        else
        {
            try
            {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // provider's configured paths. The catch then ends the call with no post dialog
                // launched.
                Uri uri = FileProvider.getUriForFile(activity, "painter.funny.canvas.pigment.provider", file);
                ArtworkApi.launchPostDialog(sPenupClient, Uri.fromFile(file), new ResourceCallback<ArtworkResource>()
                {
                    @Override
                    public void onCompleted(ResponseResult responseResult, ArtworkResource artworkResource)
                    {
                        responseResult.isSuccess();
                    }
                });
            }
            catch(IllegalArgumentException e)
            {
            }
        }
    }

    public static void sendToOther(final Context activity, final File file)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if(file.toString().endsWith("mp4"))
        {
            intent.setType("video/*");
        }
        else
        {
            intent.setType("image/*");
        }
        // The receiving app gets a content URI from the app's FileProvider authority rather than a
        // raw file path.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "painter.funny.canvas.pigment.provider", file));
        intent.putExtra(Intent.EXTRA_TEXT, "#infinitepainter");
        // createChooser makes the system picker appear every time, even if the user set a default
        // app for ACTION_SEND.
        activity.startActivity(Intent.createChooser(intent, Strings.get(R.string.share)));
    }

    /**
     * Puts the project's full preview in the cache as preview_full.jpg. The copy comes from the
     * projects folder when the project is a directory, and otherwise from the project's archive
     * through ProjectZip. The cached file is then shared.
     */
    public static void launchShareOptions(Activity activity, String projectName, boolean isPattern)
    {
        try
        {
            if(FileManager.directoryExists(FileManager.getProjectsPath(), projectName))
            {
                FileManager.copy(FileManager.getProjectsPath() + File.separator + projectName, "preview_full",
                        FileManager.getCachePath(), "preview_full.jpg");
            }
            else
            {
                // When ProjectZip returns null nothing is written, so the share below uses
                // whatever cache file already exists under that name.
                byte[] bytes = ProjectZip.getFile(projectName, "preview_full");
                if(bytes != null)
                {
                    FileOutputStream fos = new FileOutputStream(FileManager.getFilePath(FileManager.getCachePath(), "preview_full.jpg"));
                    fos.write(bytes);
                    fos.close();
                }
            }
        }
        catch (IOException e)
        {
            // An IO error is only printed, and the share below still runs.
            e.printStackTrace();
        }

        // The file passed here always ends in .jpg, so the overload below skips its extension list
        // and goes to the education check and the menu.
        ShareManager.launchShareOptions(activity,
                new File(FileManager.getFilePath(FileManager.getCachePath(), "preview_full.jpg")),
                projectName, isPattern
        );
    }

    /**
     * Project, brush, archive and video formats go straight to the system chooser; images get the in-app
     * menu unless the education build is active.
     */
    public static void launchShareOptions(final Activity activity, final File file, final String projectName, final boolean isPattern)
    {
        // The suffixes are compared with their dot. For example, art.pntr and clip.mp4 go straight
        // to sendToOther, while preview_full.jpg falls through.
        if(file.toString().endsWith(".psd") || file.toString().endsWith(".pntr") || file.toString().endsWith(".prbr") ||
                file.toString().endsWith(".mp4") || file.toString().endsWith(".zip"))
        {
            ShareManager.sendToOther(activity, file);
        }
        else
        {
            if(PurchaseManager.forEducation)
            {
                ShareManager.sendToOther(activity, file);
            }
            else
            {
                // Each option's onClicked closes over d and dismisses the dialog before starting
                // its own action.
                List<MenuOption> options = new ArrayList<>();
                final CustomDialog d = new CustomDialog(activity);
                // The community entry sends patterns through the pattern upload, which has no
                // terms step, and any other file through the artwork upload.
                MenuOption s1 = new MenuOption(Strings.get(R.string.community), 0, R.drawable.uploads)
                {
                    @Override
                    public void onClicked()
                    {
                        d.dismiss();
                        if(isPattern)
                        {
                            ShareManager.sendPatternToInfiniteStudioAccount(activity, file, projectName);
                        }
                        else
                        {
                            ShareManager.sendToInfiniteStudioAccount(activity, file);
                        }
                    }
                };

                MenuOption options1 = new MenuOption("PEN.UP", 1, R.drawable.share_penup)
                {
                    @Override
                    public void onClicked()
                    {
                        d.dismiss();
                        ShareManager.sendToPenUp(activity, file);
                    }
                };

                MenuOption options5 = new MenuOption("Instagram", 2, R.drawable.share_instagram)
                {
                    @Override
                    public void onClicked()
                    {
                        d.dismiss();
                        ShareManager.sendToInstagram(activity, file);
                    }
                };

                MenuOption options7 = new MenuOption(Strings.get(R.string.print), 2, R.drawable.print)
                {
                    @Override
                    public void onClicked()
                    {
                        d.dismiss();
                        // PrintHelper loads the bitmap from the content URI. A
                        // FileNotFoundException from printBitmap is only printed, and no print job
                        // starts.
                        Uri uri = FileProvider.getUriForFile(activity, "painter.funny.canvas.pigment.provider", file);
                        PrintHelper photoPrinter = new PrintHelper(activity);

                        try
                        {
                            photoPrinter.printBitmap(Strings.get(R.string.app_name), uri);
                        }
                        catch(FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                // Has an empty title and falls back to the system chooser.
                MenuOption options6 = new MenuOption("", 3, R.drawable.more)
                {
                    @Override
                    public void onClicked()
                    {
                        d.dismiss();
                        ShareManager.sendToOther(activity, file);
                    }
                };

                // The order of adding is the order handed to setOptions: community, PEN.UP,
                // Instagram, print, then the chooser entry.
                options.add(s1);
                options.add(options1);
                options.add(options5);
                options.add(options7);
                options.add(options6);

                d.show();
                d.setOptions(options);
            }
        }
    }

    /**
     * Replaces the static reference without closing any dialog it already held.
     */
    public static void launchUploadDialog(Context activity)
    {
        uploadDialog = new UploadDialog(activity);
        uploadDialog.show();
    }

    public static void dismissUploadDialog(Context activity)
    {
        // Does nothing when no dialog is tracked or the tracked one is no longer showing;
        // otherwise it finishes the dialog and clears the reference.
        if(uploadDialog != null && uploadDialog.isShowing())
        {
            uploadDialog.finish();
            uploadDialog = null;
        }
    }

    /**
     * Uploads one artwork file together with the account's email, password and an app field.
     * params[0] is read, so at least one File must be passed.
     */
    public static class UploadTask extends AsyncTask<File, Void, Void>
    {
        Context activity;

        public UploadTask(Context activity)
        {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is visible
            // before the network work begins.
            ShareManager.launchUploadDialog(activity);
        }

        @Override
        protected Void doInBackground(File... params)
        {
            AccountInfo info = new AccountInfo(activity);

            HttpFileUploader httpUploader = new HttpFileUploader("https://www.artshare.example/users/uploader.php", "");
            // The field names password, email and app are passed in the same order as their
            // values. The result of oStart is not read, so onPostExecute dismisses the dialog
            // whatever the upload outcome.
            httpUploader.oStart(params[0], "temp", new String[]{"password", "email", "app"}, new String[]{info.getPassword(), info.getEmail(), "Painter"});

            return null;
        }

        @Override
        protected void onPostExecute(Void success)
        {
            ShareManager.dismissUploadDialog(activity);
        }
    }

    public static class UploadPatternTask extends AsyncTask<File, Void, Void>
    {
        Context activity;
        String patternName;

        public UploadPatternTask(Context activity, String patternName)
        {
            this.activity = activity;
            this.patternName = patternName;
        }

        @Override
        protected void onPreExecute()
        {
            ShareManager.launchUploadDialog(activity);
        }

        @Override
        protected Void doInBackground(File... params)
        {
            AccountInfo info = new AccountInfo(activity);

            HttpFileUploader httpUploader = new HttpFileUploader("https://www.artshare.example/users/upload_pattern.php", "");
            // Unlike the other tasks, this one prints the oStart result through Debugger. The
            // pattern name fills the name field.
            Debugger.print("Upload pattern = " + httpUploader.oStart(params[0], "temp", new String[]{"password", "email", "name"}, new String[]{info.getPassword(), info.getEmail(), patternName}));

            return null;
        }

        @Override
        protected void onPostExecute(Void success)
        {
            ShareManager.dismissUploadDialog(activity);
        }
    }

    /**
     * Takes the file as a path string and sends it under the brush field with brushName.
     */
    public static class UploadBrushTask extends AsyncTask<String, Void, Boolean>
    {
        private Context activity;
        private String brushName;

        public UploadBrushTask(Context activity, String brushName)
        {
            this.activity = activity;
            this.brushName = brushName;
        }

        @Override
        protected void onPreExecute()
        {
            ShareManager.launchUploadDialog(activity);
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            AccountInfo info = new AccountInfo(activity);

            HttpFileUploader httpUploader = new HttpFileUploader("https://www.artshare.example/users/upload_brush.php", "");
            httpUploader.oStart(new File(params[0]), "brush", new String[]{"password", "email", "name"}, new String[]{info.getPassword(), info.getEmail(), brushName});

            // doInBackground always returns true, so the check in onPostExecute always passes and
            // the dialog is always dismissed.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if(success)
            {
                ShareManager.dismissUploadDialog(activity);
            }
        }
    }

    /**
     * Mirrors the brush task for palettes, sending under the palette field with paletteName. Its
     * result is also always true.
     */
    public static class UploadPaletteTask extends AsyncTask<String, Void, Boolean>
    {
        private Context activity;
        private String paletteName;

        public UploadPaletteTask(Context activity, String paletteName)
        {
            this.activity = activity;
            this.paletteName = paletteName;
        }

        @Override
        protected void onPreExecute()
        {
            ShareManager.launchUploadDialog(activity);
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            AccountInfo info = new AccountInfo(activity);

            HttpFileUploader httpUploader = new HttpFileUploader("https://www.artshare.example/users/upload_palette.php", "");
            httpUploader.oStart(new File(params[0]), "palette", new String[]{"password", "email", "name"}, new String[]{info.getPassword(), info.getEmail(), paletteName});

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if(success)
            {
                ShareManager.dismissUploadDialog(activity);
            }
        }
    }


    /**
     * Sends a profile image with only email and password. Unlike the other tasks it opens no
     * upload dialog and does nothing afterwards.
     */
    public static class UploadUserProfileImageTask extends AsyncTask<String, Void, Boolean>
    {
        private Context activity;

        public UploadUserProfileImageTask(Context activity)
        {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            AccountInfo info = new AccountInfo(activity);

            HttpFileUploader httpUploader = new HttpFileUploader("https://www.artshare.example/users/upload_user_icon.php", "");
            httpUploader.oStart(new File(params[0]), "profile", new String[]{"password", "email"}, new String[]{info.getPassword(), info.getEmail()});

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
        }
    }
}
