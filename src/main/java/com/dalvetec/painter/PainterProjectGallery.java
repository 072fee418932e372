/*
 * Adds painter-specific behaviour to the project gallery: new-project buttons, pattern detection,
 * an animated open transition, and Google Drive backup and restore. New and loaded projects are
 * handed to PainterGraphicsRenderer through static flags and listeners, and then Main.handler is
 * sent message 2. The listener later posts openMain back through the container. Drive actions need
 * a helper built from a signed-in account: backup and showProjectBackups park themselves in
 * signInCallback, requestSignIn starts the sign-in activity, and handleSignInResult builds the
 * helper and reruns the parked call. The backups folder is looked up once and cached in
 * driveProjectsFolder.
 */
package com.dalvetec.painter;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.ProjectGallery;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.account.UploadDialog;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.infinitestudio.utils.Debugger;
import com.dalvetec.painter.activities.ActivityDrive;
import com.dalvetec.painter.drive.DriveFile;
import com.dalvetec.painter.drive.DriveServiceHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.Collections;

public class PainterProjectGallery extends ProjectGallery {

    /**
     * Request code for the activity started in requestSignIn; because it is public, the activity
     * that receives the result can match it and pass the Intent to handleSignInResult.
     */
    public static final int REQUEST_CODE_SIGN_IN = 9;

    @Override
    public void show(Activity activity, Point checked, ViewGroup layout) {
        super.show(activity, checked, layout);
        // Reuses an account that is already signed in, so Drive actions skip the sign-in prompt
        // when one exists.
        handleLastSignIn();
    }

    @Override
    protected void setupNewProjectOptions() {
        // Wires the three new-project buttons: a blank canvas, a start from a picked image or a
        // Drive backup, and a pattern canvas that requires a purchase.
        final View newBlank = container.findViewById(R.id.new_blank_button);
        UIManager.setPressAction(newBlank);
        newBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CustomDialog d = new CustomDialog(activity);
                // The dialog is shown first and then given the view built by NewProjectManagerOld;
                // the false argument is the pattern flag, and the pattern button passes true.
                d.show();
                final NewProjectManagerOld m = new NewProjectManagerOld();
                d.setView(m.getView(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resets shared state for a fresh project: pattern mode off, the "temp"
                        // project deleted, the renderer told to create, and the saved and
                        // in-memory project names cleared so the new work starts unnamed.
                        PainterLib.setPatternMode(false);
                        FileManager.delete(FileManager.getProjectsPath(), "temp");
                        PainterGraphicsRenderer.createProject = true;
                        Main.prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
                        Main.projectName = null;
                        // The listener is installed before the handler message is sent, so it is
                        // in place whenever the renderer fires it; View.post moves dismissing the
                        // dialog and opening the canvas onto the UI thread.
                        PainterGraphicsRenderer.newProjectListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                container.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        d.dismiss();
                                        openMain(null);
                                    }
                                });
                            }
                        };
                        // Sent last, once the flags and listener are set, in the same way
                        // finishOpening does when loading a project.
                        Main.handler.sendEmptyMessage(2);
                    }
                }, false));
            }
        });

        final View newPhoto = container.findViewById(R.id.new_photo_button);
        UIManager.setPressAction(newPhoto);
        newPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the temporary project and the remembered name before any image source is
                // chosen, so an image or a restored backup never reuses the previous project's
                // name.
                FileManager.delete(FileManager.getProjectsPath(), "temp");
                Main.prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
                Main.projectName = null;
                // Extra entry added to the image-source menu; choosing it shows the progress view
                // and starts the Drive backup flow, which may first require sign-in.
                MenuOption nonImage = new MenuOption(Strings.get(R.string.drive), 4, R.drawable.google_drive_flat) {
                    @Override
                    public void onClicked() {
                        progress.setVisibility(View.VISIBLE);
                        showProjectBackups();
                    }
                };
                ImageRetriever.showOptions(activity, null, nonImage);
            }
        });

        final View newPattern = container.findViewById(R.id.new_pattern_button);
        UIManager.setPressAction(newPattern);
        newPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the pattern tools purchase, only the purchase dialog is shown; otherwise
                // the flow matches the blank button, with pattern mode on and the view built with
                // true.
                if (PurchaseManager.hasPatternTools()) {
                    final CustomDialog d = new CustomDialog(activity);
                    d.show();
                    final NewProjectManagerOld m = new NewProjectManagerOld();
                    d.setView(m.getView(activity, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PainterLib.setPatternMode(true);
                            FileManager.delete(FileManager.getProjectsPath(), "temp");
                            Main.prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
                            Main.projectName = null;
                            PainterGraphicsRenderer.createProject = true;
                            PainterGraphicsRenderer.newProjectListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    container.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            d.dismiss();
                                            openMain(null);
                                        }
                                    });
                                }
                            };
                            Main.handler.sendEmptyMessage(2);
                        }
                    }, true));
                } else {
                    PurchaseManager.launchPatternToolsDialog(activity);
                }
            }
        });
    }

    /**
     * Project whose type depends on a pattern.json entry; its type icon and open animation change
     * when that entry exists.
     */
    public class PainterProject extends Project {

        PainterProject(String location) {
            super(location);
        }

        /**
         * Checks inside the zip archive for zipped projects, and otherwise in the project's folder
         * under the projects path.
         */
        public boolean isPattern() {
            if (isZipFile())
                return ProjectZip.hasFile(location, "pattern.json");
            else
                return FileManager.fileExists(FileManager.getProjectsPath() + File.separator + location, "pattern.json");
        }

        @Override
        protected int getTypeIcon() {
            if (isPattern())
                return R.drawable.pattern_quilt;
            return super.getTypeIcon();
        }

        /**
         * Loading goes through the "temp" project slot; once the renderer calls
         * loadProjectListener, the canvas opens with this project.
         */
        @Override
        protected void finishOpening() {
            PainterGraphicsRenderer.loadProjectListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    container.post(new Runnable() {
                        @Override
                        public void run() {
                            openMain(PainterProject.this);
                        }
                    });
                }
            };
            PainterGraphicsRenderer.loadProject = "temp";
            Main.handler.sendEmptyMessage(2);
        }
    }

    @Override
    protected Project getProject(String location) {
        // Factory used by the base gallery, so every project it lists is a PainterProject and can
        // report isPattern.
        return new PainterProject(location);
    }

    @Override
    protected void open(final Project project) {
        // If the gallery view tagged TAG_GALLERY is gone there is nothing to animate, so the
        // gallery finishes at once.
        final View gallery = container.findViewWithTag("TAG_GALLERY");
        if (gallery == null) {
            finish();
            return;
        }

        // Without both a thumbnail and a preview there is no source to zoom from, so both are
        // cleared and only a 120 ms fade-out runs.
        if (oldPreviewThumb == null || preview == null) {
            oldPreviewThumb = null;
            preview = null;
            ValueAnimator a = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1f);
            a.setDuration(120);
            a.setInterpolator(new DecelerateInterpolator(2f));
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float a = (Float) valueAnimator.getAnimatedValue();

                    // The animated value runs from 0 to 1 and decelerates, so the gallery's alpha
                    // falls from 1 to 0.
                    gallery.setAlpha(1f - a);
                }
            });
            a.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The gallery finishes only when the fade ends; onAnimationCancel is left
                    // empty.
                    finish();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            a.start();
        } else {
            // Zoom path: over 320 ms the preview image grows from its own size to the container's
            // size while sliding toward the screen origin.
            final int[] loc = new int[2];
            container.getLocationOnScreen(loc);

            final int w1 = container.getWidth();
            final int h1 = container.getHeight();

            final int[] loc2 = new int[2];
            final ImageView view = (ImageView) preview.findViewById(R.id.preview);
            view.getLocationOnScreen(loc2);

            final int w2 = view.getWidth();
            final int h2 = view.getHeight();

            // Translating by the negated screen position moves the preview's top-left corner to
            // screen point (0,0) at the end of the animation.
            int x2 = -loc2[0];
            int y2 = -loc2[1];

            int w3 = w1, h3 = h1;
            // Pattern projects zoom to half size, offset by a quarter of the container. For a
            // 1000x800 container the preview ends at 500x400, shifted 250 right and 200 down.
            if(previewProject != null && previewProject instanceof PainterProject && ((PainterProject) previewProject).isPattern()) {
                x2 += (int)(0.25f * w1);
                y2 += (int)(0.25f * h1);

                w3 = (int)(0.5f * w1);
                h3 = (int)(0.5f * h1);
            }
            final int w = w3;
            final int h = h3;
            final int x = x2;
            final int y = y2;

            final ViewGroup.LayoutParams params = view.getLayoutParams();

            ValueAnimator a = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1f);
            a.setDuration(320);
            a.setInterpolator(new DecelerateInterpolator(2f));
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float a = (Float) valueAnimator.getAnimatedValue();

                    // Linear blend between start and target sizes. With h2 = 200, h = 800 and a =
                    // 0.5, the height is 200 + 0.5 * 600 = 500.
                    float currentHeight = h2 + a * (h - h2);
                    float currentWidth = w2 + a * (w - w2);

                    float tx = 0 + a * (x + 0);
                    float ty = 0 + a * (y + 0);

                    // The LayoutParams object is changed in place and set again on each frame so
                    // the new size is applied.
                    params.height = (int) currentHeight;
                    params.width = (int) currentWidth;
                    view.setLayoutParams(params);

                    view.setTranslationX(0 + tx);
                    view.setTranslationY(0 + ty);

                    // The gallery only starts to fade in the last fifth of the animation. At a =
                    // 0.9, b = 0.1 * 1.25 = 0.125, so alpha is 0.875; at a = 1, b is 0.25.
                    float b = 0;
                    if (a >= 0.8f)
                        b = (a - 0.8f) * (1f / 0.8f);
                    else
                        b = 0;
                    gallery.setAlpha(1f - b);
                }
            });
            a.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // As with the fade path, the gallery finishes when the zoom ends.
                    finish();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            a.start();
        }
    }

    @Override
    protected void share(Project project) {
        // Projects that are not PainterProjects are shared as non-patterns.
        boolean isPattern = false;
        if(project instanceof PainterProject)
            isPattern = ((PainterProject)project).isPattern();
        ShareManager.launchShareOptions(activity, project.getName(), isPattern);
    }

    /**
     * Stays null until setupDriveService runs; every Drive action checks it to decide whether
     * sign-in is needed first.
     */
    private DriveServiceHelper mDriveServiceHelper;

    /**
     * A single slot: a second request before sign-in completes replaces the first. It is cleared
     * only after a successful sign-in.
     */
    private Runnable signInCallback;

    /**
     * Cached backups folder, filled on the first lookup and reused by later backups and restores.
     */
    private DriveFile driveProjectsFolder;

    /**
     * Runs in up to three passes, each calling backup again: sign in if there is no helper, then
     * find or create the backups folder, then upload.
     */
    @Override
    protected void backup(final Project project) {
        if(mDriveServiceHelper == null) {
            signInCallback = new Runnable() {
                @Override
                public void run() {
                    backup(project);
                }
            };
            requestSignIn();
        }else{
            if(driveProjectsFolder == null || driveProjectsFolder.getId() == null) {
                // A DriveFile with a null id means the search found no folder, so one is created
                // with a null parent and cached before retrying.
                mDriveServiceHelper
                        .searchFolder("Infinite Painter - Backups")
                        .addOnSuccessListener(new OnSuccessListener<DriveFile>() {
                            @Override
                            public void onSuccess(DriveFile driveFile) {
                                if(driveFile.getId() == null){
                                    mDriveServiceHelper
                                            .createFolder("Infinite Painter - Backups", null)
                                            .addOnSuccessListener(new OnSuccessListener<DriveFile>() {
                                                @Override
                                                public void onSuccess(DriveFile file) {
                                                    driveProjectsFolder = file;
                                                    backup(project);
                                                }
                                            });
                                }else{
                                    driveProjectsFolder = driveFile;
                                    backup(project);
                                }
                            }
                        });
            }else{
                // Upload pass: the dialog stays open until the Drive task succeeds or fails.
                final UploadDialog uploadDialog = new UploadDialog(activity);
                uploadDialog.show();
                uploadDialog.setUploadImage(R.drawable.google_drive);

                // Uploads the project's zip file from the projects path, named as the project name
                // plus ProjectZip.suffix.
                File file = new File(FileManager.getFilePath(FileManager.getProjectsPath(), project.getName() + ProjectZip.suffix));
                byte[] data = ProjectZip.getFile(project.getName(), "preview_full");
                // The full preview from inside the zip is passed to uploadFile as URL-safe Base64
                // with no line wrapping and no padding.
                byte[] encodedData = Base64.encode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                Task<DriveFile> task = mDriveServiceHelper.uploadFile(file,DriveServiceHelper.TYPE_ZIP, driveProjectsFolder.getId(), new String(encodedData));
                task.addOnSuccessListener(new OnSuccessListener<DriveFile>() {
                    @Override
                    public void onSuccess(DriveFile driveFile) {
                        // Success closes the dialog with finish and failure with dismiss; no
                        // message is shown on failure.
                        uploadDialog.finish();
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        uploadDialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    protected boolean supportsGoogleDrive() {
        return true;
    }

    @Override
    public boolean hasCommunity() {
        // Education builds turn off the community feature.
        return !PurchaseManager.forEducation;
    }

    public void handleLastSignIn(){
        // Returns the cached account without any UI; if no account is found, the helper stays null
        // and the next Drive action asks for sign-in.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if(account != null)
            setupDriveService(account);
    }

    public void requestSignIn() {
        // Asks for the email and the DRIVE_FILE scope, which is the same scope setupDriveService
        // uses for its credential.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);
        activity.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    public void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    setupDriveService(googleAccount);
                    if(signInCallback != null)
                        signInCallback.run();
                    signInCallback = null;
                })
                .addOnFailureListener(exception -> Debugger.print("Unable to sign in. " + exception));
    }

    private void setupDriveService(GoogleSignInAccount googleAccount){
        // Creates an OAuth2 credential for the signed-in account, limited to DRIVE_FILE, and
        // builds a Drive client with the Android HTTP transport and the Jackson JSON factory.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                activity, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(googleAccount.getAccount());
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        JacksonFactory.getDefaultInstance(),
                        credential)
                        .setApplicationName(Strings.get(R.string.app_name))
                        .build();

         mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
    }

    /**
     * Restores a backup in stages, each calling this method again: sign in, find the backups
     * folder, then open the Drive picker activity.
     */
    private void showProjectBackups(){
        if(mDriveServiceHelper == null){
            signInCallback = new Runnable() {
                @Override
                public void run() {
                    showProjectBackups();
                }
            };
            requestSignIn();
        }else {
            if (driveProjectsFolder == null) {
                mDriveServiceHelper
                        .searchFolder("Infinite Painter - Backups")
                        .addOnSuccessListener(new OnSuccessListener<DriveFile>() {
                            @Override
                            public void onSuccess(DriveFile file) {
                                // The search result is cached as it comes back, and the method is
                                // then called again to reach the picker.
                                driveProjectsFolder = file;
                                showProjectBackups();
                            }
                        });
            } else {

                progress.setVisibility(View.GONE);

                // ActivityDrive gets its folder, helper and selection listener through static
                // fields, so they must be set before the activity starts.
                ActivityDrive.driveProjectsFolder = driveProjectsFolder;
                ActivityDrive.mDriveServiceHelper = mDriveServiceHelper;
                ActivityDrive.listener = new ActivityDrive.OnDriveFileSelectedListener() {
                    @Override
                    public void open(Activity activity, DriveFile file) {
                        String name = file.getName();
                        // The Drive file name is cut at its first dot to give the base name; for
                        // example "Sketch.v2.zip" becomes "Sketch". The local name is then chosen
                        // by getNewProjectName.
                        name = name.substring(0, name.indexOf("."));
                        final String newName = ProjectGallery.getNewProjectName(name, false);

                        File output = new File(FileManager.getFilePath(FileManager.getProjectsPath(), newName + ProjectZip.suffix));
                        progress.setVisibility(View.VISIBLE);
                        mDriveServiceHelper
                                .downloadFile(output, file.getId())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // Once the zip is on disk under the new name, it is
                                        // wrapped in a PainterProject and opened the same way as a
                                        // local project.
                                        PainterProject project = new PainterProject(newName);
                                        project.open();
                                        progress.setVisibility(View.GONE);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Debugger.print("Unable to download backup. " + e);
                                        // A partly written zip is deleted so it does not remain in
                                        // the projects folder, and the error text is shown in a
                                        // toast.
                                        if (output.exists())
                                            output.delete();
                                        progress.setVisibility(View.GONE);
                                        Toast.makeText(PainterProjectGallery.this.activity, e.toString(), Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                };

                Intent intent = new Intent(activity, ActivityDrive.class);
                activity.startActivity(intent);
            }
        }
    }
}
