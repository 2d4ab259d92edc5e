/*
 * Shows and manages one kind of private media (videos, images or audio), picked by the int extra
 * "private_type": 70, 80 or 90, each tied to its own app folder, Pri_vid, Pri_Img or Pri_aud.
 * onCreate wires the views and calls loadFiles, which hands that folder to a FileListLoader with
 * this activity as its view. onActivityResult moves a picked file into the folder by renaming it
 * in place without its extension, copying it and deleting the source, with a document-tree
 * fallback when the plain rename fails. It also persists tree grants (request 555) and finishes
 * exports begun by startExport (request 14). privateType and pendingFile are the state shared
 * between these steps.
 */
package com.ixroria.nixonplayer.privateFolder;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rename.MediaPathResolver;
import app.rename.MediaPathResolver.Tasks.ShowMessageJob;
import app.media.core.privatefiles.AddClickListener;
import app.media.core.privatefiles.FileListAdapter;
import app.media.core.privatefiles.FileListLoader;
import app.media.core.privatefiles.PrivateFileView;

import com.kanyor.mkplayer.R;
import com.ixroria.nixonplayer.core.MediaBaseActivity;

import androidx.documentfile.provider.DocumentFile;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

/**
 * The activity passes itself as the PrivateFileView to every FileListLoader it starts, so the
 * loaded list comes back to this same instance.
 */
public class PrivateListerActivity extends MediaBaseActivity implements PrivateFileView, FileListAdapter.ItemSelectionListener {
    public RecyclerView recyclerView;
    /**
     * addLayout is hidden on Android 11 and later; deleteLayout starts hidden in onCreate.
     */
    public LinearLayout addLayout, deleteLayout;
    public TextView addNameView;
    public ImageView iconView;
    /**
     * The initial 70 is replaced in onCreate by the intent extra, which falls back to -1 when it
     * is absent.
     */
    public int privateType = 70;
    public Toolbar toolbar;

    /**
     * Set by startExport and read when the request-14 result arrives; it is cleared only after a
     * successful copy, so a failed export leaves it set.
     */
    public File pendingFile;

    /**
     * Only RESULT_OK results that carry a data URI are handled; a cancelled or empty result does
     * nothing, and no reload is scheduled.
     */
    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent resultdata) {
        // Requests 11, 13 and 12 move a picked video, audio or image in, 555 returns a
        // document-tree grant, and 14 returns the document created for an export.
        super.onActivityResult(requestCode, resultCode, resultdata);
        if (resultCode == Activity.RESULT_OK) {
            if (resultdata != null && resultdata.getData() != null) {
                Uri uri = resultdata.getData();
                //                *************************************************************** video //////////////
                if (requestCode == 11 ) {

                    // The picked content URI is resolved to a file-system path, because the move
                    // below works on java.io.File.
                    String path = MediaPathResolver.getPath(this, uri);
                    // With no path there is nothing to rename, so the method returns before the
                    // delayed reload further down is scheduled.
                    if (path == null) {
                        Toast.makeText(this, "This file can't be moved", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The slice keeps the leading separator and drops the extension, so
                    // "/storage/emulated/0/Movies/clip.mp4" gives "/clip"; a name without a dot
                    // stays whole.
                    String newname = path.substring(path.lastIndexOf(File.separator), path.lastIndexOf(".") > path.lastIndexOf(File.separator) ? path.lastIndexOf(".") : path.length());
                    // The URI is resolved a second time; the null case already returned above.
                    String filePath = Objects.requireNonNull(MediaPathResolver.getPath(this, uri));
                    File oldFile = new File(filePath);
                    DocumentFile docfile = DocumentFile.fromFile(oldFile);
                    // The target sits in the same folder under the extension-less name, e.g.
                    // "/storage/emulated/0/Movies" + "/clip" gives
                    // "/storage/emulated/0/Movies/clip".
                    File newFileDir = new File(oldFile.getAbsolutePath().substring(0, oldFile.getAbsolutePath().lastIndexOf(File.separator)) + newname );
                    // File.renameTo reports failure by returning false instead of throwing, which
                    // is what sends control to the document-tree fallback.
                    if (oldFile.renameTo(newFileDir) ) {
                        // File(dir, "/clip") resolves to "<Pri_vid>/clip", numbered when taken, so
                        // private copies are stored without an extension. Export therefore picks
                        // the MIME type from privateType, not from the file name.
                        File newfile = PrivateFolderActivity.unusedFile(getExternalFilesDir("Pri_vid"), newname);
                        try {
                            // FileUtils.copyFile throws IOException on failure, which the catch
                            // below handles.
                            FileUtils.copyFile(newFileDir, newfile);

                            // The renamed source is removed only after the copy finished; if the
                            // copy throws, the file gets its name back and the error is shown.
                            if(newFileDir.delete())
                            {
                                // The deletion is also requested through the original content URI,
                                // and only a success is logged.
                                if(DocumentFile.fromSingleUri(this, uri).delete()){
                                    Log.d("Scanning", "onActivityResult: deleted internal file from mediastore");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            newFileDir.renameTo(oldFile);
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Shown once the copy went through.
                        Toast.makeText(this, "Moved to private folder", Toast.LENGTH_SHORT).show();
                    } else {
                        // This fallback runs only when the in-place rename failed and docfile.canWrite()
                        // returns false; otherwise nothing happens and no message is shown.
                        if (!docfile.canWrite()) {
                            // These are the tree grants persisted earlier by the request-555
                            // branch.
                            List<UriPermission> uriPermissions
                                    = getContentResolver().getPersistedUriPermissions();
                            // With no grant stored, the user is sent to pick a tree and the result
                            // returns as request 555. That branch only persists the grant; the
                            // move itself is not retried, so the user has to add the file again.
                            if (uriPermissions.size() <= 0) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 555);
                                Toast.makeText(this, "Please choose the ROOT of your SD CARD and click allow access", Toast.LENGTH_SHORT).show();
                            } else {
                                // Every persisted tree is searched, so a file that matches under
                                // several grants is handled once per grant.
                                for (UriPermission persistedUri : uriPermissions) {
                                    DocumentFile file = DocumentFile.fromTreeUri(this, persistedUri.getUri());
                                    // The path is split on "/", so "/mnt/sd/Movies/clip.mp4" gives
                                    // "", "mnt", "sd", "Movies" and "clip.mp4".
                                    String[] dirNames = oldFile.getPath().split("\\/");
                                    // A segment not found under the current node leaves the node
                                    // unchanged, so leading segments missing from the tree are
                                    // skipped until one matches a child.
                                    for (int i = 0; i < dirNames.length; i++) {
                                        String dirName = dirNames[i];
                                        if (file != null) {
                                            // findFile searches the children of the current node
                                            // by display name and returns null when none matches.
                                            DocumentFile lastFile = file.findFile(dirName);
                                            if (lastFile != null) {
                                                // The rename and copy run only for an entry whose
                                                // name equals the picked file's own name, i.e. at the
                                                // last segment of the walk.
                                                if (oldFile.getName().equals(lastFile.getName())) {
                                                    // The document is renamed to the same extension-less
                                                    // newname that the direct path uses.
                                                    boolean renamed = lastFile.renameTo(newname);
                                                    if (renamed) {
                                                        // The renamed document is resolved back to a path,
                                                        // so FileUtils can copy it as a plain File.
                                                        File oldFile1 = new File(MediaPathResolver.getPath(this, lastFile.getUri()));
                                                        File newFile1 = PrivateFolderActivity.unusedFile(getExternalFilesDir("Pri_vid"), newname );
                                                        try {

                                                            FileUtils.copyFile(oldFile1, newFile1);
                                                            // The tree document is deleted only after the copy,
                                                            // and only a successful delete triggers a media scan
                                                            // of its URI.
                                                            if (lastFile.delete()) {
                                                                scanMedia(lastFile.getUri());
                                                            }
                                                        } catch (Exception e) {
                                                            // As in the direct-rename path, a copy error gives the
                                                            // file its name back and is shown to the user as a
                                                            // long toast with the exception message.
                                                            lastFile.renameTo(oldFile.getName());
                                                            Toast.makeText(PrivateListerActivity.this,
                                                                    e.getMessage(),
                                                                    Toast.LENGTH_LONG).show();
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        // A refused rename means the grant does not cover
                                                        // the file, so the tree picker is opened again with
                                                        // request 555.
                                                        Intent permissionIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                        startActivityForResult(permissionIntent, 555);
                                                        Toast.makeText(PrivateListerActivity.this, "please grant write permissions to your SD CARD", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                                // The walk descends into the matched child, so the
                                                // next segment is searched under it.
                                                file = lastFile;
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                //                *************************************************************** audio //////////////
                else if (requestCode == 13) {
                    // Same steps as the video branch, except that copies go to the Pri_aud folder.
                    String path = MediaPathResolver.getPath(this, uri);
                    if (path == null) {
                        Toast.makeText(this, "This file can't be moved", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Same slice as above: "/storage/emulated/0/Music/song.mp3" gives "/song".
                    String newname = path.substring(path.lastIndexOf(File.separator), path.lastIndexOf(".") > path.lastIndexOf(File.separator) ? path.lastIndexOf(".") : path.length());
                    String filePath = Objects.requireNonNull(MediaPathResolver.getPath(this, uri));
                    File oldFile = new File(filePath);
                    DocumentFile docfile = DocumentFile.fromFile(oldFile);
                    File newFileDir = new File(oldFile.getAbsolutePath().substring(0, oldFile.getAbsolutePath().lastIndexOf(File.separator)) + newname );
                    if (oldFile.renameTo(newFileDir) ) {
                        // Audio copies are stored in Pri_aud, the folder loadFiles lists for type
                        // 90.
                        File newfile = PrivateFolderActivity.unusedFile(getExternalFilesDir("Pri_aud"), newname);
                        try {
                            FileUtils.copyFile(newFileDir, newfile);

                            // As with video, the source is deleted only after the copy returned
                            // without an exception.
                            if(newFileDir.delete())
                            {
                                if(DocumentFile.fromSingleUri(this, uri).delete()){
                                    Log.d("Scanning", "onActivityResult: deleted internal file from mediastore");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            newFileDir.renameTo(oldFile);
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(this, "Moved to private folder", Toast.LENGTH_SHORT).show();
                    } else {
                        // The fallback runs only when the rename failed and the plain file reports
                        // it cannot be written.
                        if (!docfile.canWrite()) {
                            List<UriPermission> uriPermissions
                                    = getContentResolver().getPersistedUriPermissions();
                            if (uriPermissions.size() <= 0) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 555);
                                Toast.makeText(this, "Please choose the ROOT of your SD CARD and click allow access", Toast.LENGTH_SHORT).show();
                            } else {
                                // Each persisted tree is walked from its root, one path segment at
                                // a time.
                                for (UriPermission persistedUri : uriPermissions) {
                                    DocumentFile file = DocumentFile.fromTreeUri(this, persistedUri.getUri());
                                    String[] dirNames = oldFile.getPath().split("\\/");
                                    for (int i = 0; i < dirNames.length; i++) {
                                        String dirName = dirNames[i];
                                        if (file != null) {
                                            DocumentFile lastFile = file.findFile(dirName);
                                            if (lastFile != null) {
                                                // Rename, copy and delete happen only at the segment
                                                // that carries the picked file's own name.
                                                if (oldFile.getName().equals(lastFile.getName())) {
                                                    boolean renamed = lastFile.renameTo(newname);
                                                    if (renamed) {
                                                        // The renamed document is resolved back to a path so
                                                        // it can be copied as a File.
                                                        File oldFile1 = new File(MediaPathResolver.getPath(this, lastFile.getUri()));
                                                        File newFile1 = PrivateFolderActivity.unusedFile(getExternalFilesDir("Pri_aud"), newname );
                                                        try {

                                                            // The copy target comes from unusedFile in Pri_aud,
                                                            // exactly as in the direct path.
                                                            FileUtils.copyFile(oldFile1, newFile1);
                                                            if (lastFile.delete()) {
                                                                scanMedia(lastFile.getUri());
                                                            }
                                                        } catch (Exception e) {
                                                            // A failed copy restores the original name and shows
                                                            // the exception message.
                                                            lastFile.renameTo(oldFile.getName());
                                                            Toast.makeText(PrivateListerActivity.this,
                                                                    e.getMessage(),
                                                                    Toast.LENGTH_LONG).show();
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        // A refused rename sends the user back to the tree
                                                        // picker with request 555.
                                                        Intent permissionIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                        startActivityForResult(permissionIntent, 555);
                                                        Toast.makeText(PrivateListerActivity.this, "please grant write permissions to your SD CARD", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                                // The walk descends into the matched child.
                                                file = lastFile;
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                //                *************************************************************** image //////////////
                else if (requestCode == 12 ) {

                    // Same steps as the video branch, except that copies go to the Pri_Img folder.
                    String path = MediaPathResolver.getPath(this, uri);
                    if (path == null) {
                        Toast.makeText(this, "This file can't be moved", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Same slice as above: "/storage/emulated/0/DCIM/photo.jpg" gives "/photo".
                    String newname = path.substring(path.lastIndexOf(File.separator), path.lastIndexOf(".") > path.lastIndexOf(File.separator) ? path.lastIndexOf(".") : path.length());
                    String filePath = Objects.requireNonNull(MediaPathResolver.getPath(this, uri));
                    File oldFile = new File(filePath);
                    DocumentFile docfile = DocumentFile.fromFile(oldFile);
                    File newFileDir = new File(oldFile.getAbsolutePath().substring(0, oldFile.getAbsolutePath().lastIndexOf(File.separator)) + newname );
                    if (oldFile.renameTo(newFileDir) ) {
                        // Image copies are stored in Pri_Img, the folder loadFiles lists for type
                        // 80.
                        File newfile = PrivateFolderActivity.unusedFile(getExternalFilesDir("Pri_Img"), newname);
                        try {
                            FileUtils.copyFile(newFileDir, newfile);

                            // As with video, the source is deleted only after the copy returned
                            // without an exception.
                            if(newFileDir.delete())
                            {
                                // The deletion is also requested through the picked content URI.
                                if(DocumentFile.fromSingleUri(this, uri).delete()){
                                    Log.d("Scanning", "onActivityResult: deleted internal file from mediastore");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            newFileDir.renameTo(oldFile);
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(this, "Moved to private folder", Toast.LENGTH_SHORT).show();
                    } else {
                        // The fallback runs only when the rename failed and the plain file reports
                        // it cannot be written.
                        if (!docfile.canWrite()) {
                            List<UriPermission> uriPermissions
                                    = getContentResolver().getPersistedUriPermissions();
                            if (uriPermissions.size() <= 0) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 555);
                                Toast.makeText(this, "Please choose the ROOT of your SD CARD and click allow access", Toast.LENGTH_SHORT).show();
                            } else {
                                // Each persisted tree is walked from its root, one path segment at
                                // a time.
                                for (UriPermission persistedUri : uriPermissions) {
                                    DocumentFile file = DocumentFile.fromTreeUri(this, persistedUri.getUri());
                                    String[] dirNames = oldFile.getPath().split("\\/");
                                    for (int i = 0; i < dirNames.length; i++) {
                                        String dirName = dirNames[i];
                                        if (file != null) {
                                            DocumentFile lastFile = file.findFile(dirName);
                                            if (lastFile != null) {
                                                // Rename, copy and delete happen only at the segment
                                                // that carries the picked file's own name.
                                                if (oldFile.getName().equals(lastFile.getName())) {
                                                    boolean renamed = lastFile.renameTo(newname);
                                                    if (renamed) {
                                                        // The renamed document is resolved back to a path so
                                                        // it can be copied as a File.
                                                        File oldFile1 = new File(MediaPathResolver.getPath(this, lastFile.getUri()));
                                                        File newFile1 = PrivateFolderActivity.unusedFile(getExternalFilesDir("Pri_Img"), newname );
                                                        try {

                                                            FileUtils.copyFile(oldFile1, newFile1);
                                                            // The document is deleted after the copy, and a
                                                            // successful delete triggers a media scan of its
                                                            // URI.
                                                            if (lastFile.delete()) {
                                                                scanMedia(lastFile.getUri());
                                                            }
                                                        } catch (Exception e) {
                                                            // A failed copy restores the original name and shows
                                                            // the exception message.
                                                            lastFile.renameTo(oldFile.getName());
                                                            Toast.makeText(PrivateListerActivity.this,
                                                                    e.getMessage(),
                                                                    Toast.LENGTH_LONG).show();
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        // A refused rename sends the user back to the tree
                                                        // picker with request 555.
                                                        Intent permissionIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                        startActivityForResult(permissionIntent, 555);
                                                        Toast.makeText(PrivateListerActivity.this, "please grant write permissions to your SD CARD", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                                // The walk descends into the matched child.
                                                file = lastFile;
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                //                ////////////////////////////////////////////////////////
                else if (requestCode == 555) {  /////////for sdcard write access
                    // This is the tree the user picked in ACTION_OPEN_DOCUMENT_TREE.
                    Uri treeUri = resultdata.getData();

                    // Persisting read and write access keeps the grant across restarts, so
                    // getPersistedUriPermissions lists it on the next move attempt.
                    if (treeUri != null) {
                        // Persist URI permission
                        getContentResolver().takePersistableUriPermission(
                                treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );
                    }
                }
                // The no-argument Handler posts to the current thread's looper. The one-second
                // delayed reload runs for every handled result that got this far, including 555
                // and 14; the early returns above skip it.
                new Handler().postDelayed(this::loadFiles, 1000);

                // This completes an export begun by startExport, and only while pendingFile is
                // still set.
                if (requestCode == 14 && pendingFile != null) {


                        OutputStream out = null;
                        InputStream in = null;
                        try {
                            // The stream opens the document that ACTION_CREATE_DOCUMENT just
                            // created at the user's chosen location.
                            out = getContentResolver().openOutputStream(uri);
                            in = new FileInputStream(pendingFile);
                            // All bytes of the private file are streamed into that document.
                            IOUtils.copy(in, out);

                            // The private copy is deleted only after the copy returned without an
                            // exception.
                            pendingFile.delete();
                            pendingFile = null;

                            // The message job is launched on the main dispatcher, in a scope built
                            // fresh from that dispatcher alone, carrying the text "Moved out of
                            // Private".
                            CoroutineDispatcher dispatcher = Dispatchers.getMain();
                            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(dispatcher), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ShowMessageJob(this,"Moved out of Private" , null));
                            // Reloads the list at once, in addition to the delayed reload
                            // scheduled above.
                            loadFiles();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try { out.close(); in.close(); } catch (Exception e) { e.printStackTrace(); }
                        }
                    }


            }
        }
    }

    /**
     * Builds the views, reads the media type from the intent, then loads the list; the add button
     * is only set up on versions before Android 11.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_lister);

        toolbar = findViewById(R.id.toolbar);
        addNameView = findViewById(R.id.tvAddName);
        iconView = findViewById(R.id.ivIcon);


        addLayout = findViewById(R.id.layoutAdd);
        deleteLayout = findViewById(R.id.layoutDelete);
        // The delete layout starts hidden.
        deleteLayout.setVisibility(View.GONE);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // A missing extra gives -1; loadFiles then returns without loading or setting a title, and
        // updateAddButton leaves the button unchanged.
        privateType = getIntent().getIntExtra("private_type", -1);
        loadFiles();
        // On Android 11 and later the add layout is hidden and its click handler is never set, so
        // files cannot be added from this screen there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            addLayout.setVisibility(View.GONE); // no adding on Android 11+
        } else {
            updateAddButton();      // title / icon of the add button
            setupAddClick();        // click handler of the add button
        }

    }

    /**
     * Starts a save-as flow for a private file. The MIME type comes from the privateType argument,
     * not the field: 70 gives video/mp4, 80 image/png, 90 audio/mp3, and any other value sets no
     * type. The chosen document comes back as request 14, which copies src into it.
     */
    public final void startExport(File src, String title, int privateType) {
        // This must be set before the picker opens, because the request-14 branch reads it when
        // the result arrives.
        pendingFile = src;

        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        create.addCategory(Intent.CATEGORY_OPENABLE);

        switch (privateType) {
            case 70: create.setType("video/mp4"); break;
            case 80: create.setType("image/png"); break;
            case 90: create.setType("audio/mp3"); break;
        }

        // EXTRA_TITLE is the file name the picker suggests to the user.
        create.putExtra(Intent.EXTRA_TITLE, title);
        startActivityForResult(create, 14);
    }


    /**
     * Starts a FileListLoader on the folder that matches privateType and sets the screen title.
     * Any other type returns early, so neither loading nor the title change happens.
     */
    public void loadFiles() {
        String title;
        switch (privateType) {
            case 70:
                new FileListLoader(getExternalFilesDir("Pri_vid"), this).execute();
                title = "Private Videos";
                break;

            case 80:
                new FileListLoader(getExternalFilesDir("Pri_Img"), this).execute();
                title = "Private Images";
                break;

            case 90:
                new FileListLoader(getExternalFilesDir("Pri_aud"), this).execute();
                title = "Private Audios";
                break;

            default:
                return;
        }

        setTitle(title);
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with the given URI, which asks the media scanner
     * to scan it; here it is called after a tree document is deleted.
     */
    public void scanMedia(Uri selectedFile) {
        Intent mediaScanningIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanningIntent.setData(selectedFile);
        this.sendBroadcast(mediaScanningIntent);


    }
    /**
     * "Add Video" / "Add Audio" / "Add Image"
     */

    public final void updateAddButton() {


        // Sets the icon and label for 70, 80 or 90; any other value leaves both views as inflated.
        switch (privateType) {
            case 70:
                iconView.setImageResource(R.drawable.ic_video);

                addNameView.setText("Add Video");
                break;

            case 80:
                iconView.setImageResource(R.drawable.ic_image);

                addNameView.setText("Add Image");
                break;

            case 90:
                iconView.setImageResource(R.drawable.ic_music);

                addNameView.setText("Add Audio");
                break;
        }
    }

    /**
     * Sets the click handler of the add button.
     */
    public final void setupAddClick() {
        // The listener gets this activity as its argument.
        addLayout.setOnClickListener(new AddClickListener(this));
    }

    /**
     * Declares no methods.
     */
    public interface Callback {}
}
