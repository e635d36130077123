package spark.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationSettingsStates;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import spark.client.core.Content;
import spark.client.core.Entity;
import spark.common.core.Message;

@SuppressWarnings("MagicConstant")
public final class Controller extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Results of the last photo pick. After case 7 each entry is a local file path, or the source
     * URI string if the copy did not happen.
     */
    public transient String[] photoUri;
    /**
     * After case 8 these three arrays have equal length, and the same index describes the same
     * file in each.
     */
    public transient String[] fileUri;
    public transient String[] fileName;
    public transient String[] fileSize;

    transient boolean apiClientResolvingError = false;
    /**
     * -1 means no Google API connection error is waiting for resolution.
     */
    transient int apiClientResultCode = -1;
    transient TextToSpeech tts;
    /**
     * Pending speech request. The title, text and locale are cleared once synthesis to the file
     * completes.
     */
    transient CharSequence ttsText;
    transient String ttsTitle;
    /**
     * Selects whether the text is synthesized to a file and played in the player, or spoken
     * directly.
     */
    transient boolean ttsShowPlayer;
    transient Locale ttsLocale;
    transient AlertDialog alert;

    transient GoogleApiClient googleApiClient;
    transient DisplayUtilities displayUtilities;
    transient Drawable warningIcon;
    transient LocationDialog locationDialog;
    transient NonConfigurationMap nonConfigurationMap;
    /**
     * activeLists is the set of lists whose widgets are refreshed when permission request 11 is
     * granted.
     */
    ArrayList<AbstractList> activeLists = new ArrayList<>();
    private int locationMonitorSeconds;
    private int locationMonitorMeters;

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(Content.getInstance().appTitle, "-------  onActivityResult");
        try {
            if (Content.getInstance().activeContentHandler != null && Content.getInstance().activeContentHandler instanceof AbstractContentHandler) {
                ((AbstractContentHandler)Content.getInstance().activeContentHandler).onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            Log.e(Content.getInstance().appTitle, "onActivityResult error", e);
        }

        // The active content handler has already seen every result, and a failure there is only
        // logged, so the built-in handling below always runs as well.
        switch (requestCode) {
            case 1: // handle api error
                // The branch is chosen by the stored apiClientResultCode, not by this resultCode.
                // Availability errors and sign-in errors both end in a dialog whose OK exits the
                // app. Any other stored code retries the connection only when the resolution came
                // back RESULT_OK.
                switch (apiClientResultCode) {
                    case ConnectionResult.SUCCESS:
                    case ConnectionResult.SERVICE_MISSING:
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    case ConnectionResult.SERVICE_DISABLED:
                    case ConnectionResult.SERVICE_INVALID:
                    case ConnectionResult.SERVICE_UPDATING: {
                        String msg = isPlayServicesAvailable() ? displayUtilities.getStringResource("Google Play Services is now available. Please restart the app.") : displayUtilities.getStringResource("There was a problem installing Google Play Services. The app cannot run without it.");
                        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doExit(Activity.RESULT_OK);
                            }
                        };
                        if (alert != null && alert.isShowing()) {
                            alert.cancel();
                        }
                        // Any alert still showing is cancelled before the field is replaced, so
                        // only one dialog is held and shown at a time.
                        alert = new AlertDialog.Builder(Controller.this).create();
                        alert.setTitle(displayUtilities.getStringResource("Google Play Services"));
                        alert.setMessage(msg);
                        alert.setCancelable(false);
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("OK"), ok);
                        // Showing a dialog while the activity is finishing can fail because its
                        // window is going away, so the dialog is only built in that case.
                        if (!isFinishing()) {
                            alert.show();
                        }
                        break;
                    }
                    case ConnectionResult.SIGN_IN_REQUIRED:
                    case ConnectionResult.SIGN_IN_FAILED: {
                        String m = displayUtilities.getStringResource("Unable to sign in your Google account. Be sure your technical support group has created an Android OAuth client ID for this app.");
                        DialogInterface.OnClickListener ok2 = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doExit(Activity.RESULT_OK);
                            }
                        };
                        if (alert != null && alert.isShowing()) {
                            alert.cancel();
                        }
                        alert = new AlertDialog.Builder(Controller.this).create();
                        alert.setTitle(displayUtilities.getStringResource("Google Play Services"));
                        alert.setMessage(m);
                        alert.setCancelable(false);
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("OK"), ok2);
                        if (!isFinishing()) {
                            alert.show();
                        }
                        break;
                    }
                    default:
                        if (resultCode == RESULT_OK) {
                            // -1 marks that no connection error is pending, so a later failure
                            // starts a fresh resolution.
                            apiClientResolvingError = false;
                            apiClientResultCode = -1;
                            // Connects only when the client is idle, so a connection already in
                            // progress is not started twice.
                            if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
                                googleApiClient.connect();
                            }
                            showHome();
                        } else {
                            if (!isPlayServicesAvailable()) {
                                String msg2 = displayUtilities.getStringResource("There was a problem with Google Play Services. The app cannot run without it.");
                                DialogInterface.OnClickListener ok2 = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        doExit(Activity.RESULT_OK);
                                    }
                                };
                                if (alert != null && alert.isShowing()) {
                                    alert.cancel();
                                }
                                alert = new AlertDialog.Builder(Controller.this).create();
                                alert.setTitle(displayUtilities.getStringResource("Google Play Services"));
                                alert.setMessage(msg2);
                                alert.setCancelable(false);
                                alert.setButton(DialogInterface.BUTTON_POSITIVE, displayUtilities.getStringResource("OK"), ok2);
                                if (!isFinishing()) {
                                    alert.show();
                                }
                            }
                        }
                }
                break;
            case 2: {   // text-to-speech data check result
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    // ** LOAD THE ENGINE FOR ADVANCED API #21 **
                    if (Build.VERSION.SDK_INT >= 21) {
                        final UtteranceProgressListener ttsProgressListener = new UtteranceProgressListener() {
                            public void onDone(String utteranceId) {
                                // Only the utterance id that doTTS gives to file synthesis starts
                                // playback. Other ids finish silently.
                                if (utteranceId.equals("textid")) {
                                    // The title is read before the pending request fields are
                                    // cleared, so the player still receives it.
                                    String title = ttsTitle;
                                    if (tts != null) {
                                        ttsTitle = null;
                                        ttsText = null;
                                        ttsLocale = null;
                                    }
                                    if (ttsShowPlayer) {
                                        hideProgressDialog();
                                        // Same file path that doTTS synthesizes into.
                                        String s = getExternalFilesDir("soundfiles") + "/speak.wav";
                                        playMedia(title, s, 27, 0, true);
                                    }
                                }
                            }
                            public void onError(String utteranceId) {
                            }
                            public void onStart(String utteranceId) {
                            }
                        };
                        final TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener() {
                            public void onInit(int status) {
                                if (status == TextToSpeech.SUCCESS) {
                                    // The listener is attached only after a successful init, so it
                                    // is never set on an engine that failed to start.
                                    tts.setOnUtteranceProgressListener(ttsProgressListener);
                                    doTTS();
                                } else {
                                    showWarning(displayUtilities.getStringResource("Unable to start up the speech engine."));
                                }
                            }
                        };
                        // The engine is created once. On first use doTTS runs from onInit after a
                        // successful start, and later requests reuse the ready engine directly.
                        if (tts == null) {
                            tts = new TextToSpeech(Controller.this, ttsInitListener);
                        } else {
                            doTTS();
                        }
                    } else {
                        // ** LOAD THE ENGINE FOR VERSIONS < 21 **
                        final TextToSpeech.OnUtteranceCompletedListener ttsCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
                            public void onUtteranceCompleted(String utteranceId) {
                                if (utteranceId.equals("textid")) {
                                    String title = ttsTitle;
                                    if (tts != null) {
                                        ttsTitle = null;
                                        ttsText = null;
                                        ttsLocale = null;
                                    }
                                    if (ttsShowPlayer) {
                                        hideProgressDialog();
                                        String s = getExternalFilesDir("soundfiles") + "/speak.wav";
                                        playMedia(title, s, 27, 0, true);
                                    }
                                }
                            }
                        };
                        final TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener() {
                            public void onInit(int status) {
                                if (status == TextToSpeech.SUCCESS) {
                                    tts.setOnUtteranceCompletedListener(ttsCompletedListener);
                                    doTTS();
                                } else {
                                    showWarning(displayUtilities.getStringResource("Unable to start up the speech engine."));
                                }
                            }
                        };
                        if (tts == null) {
                            tts = new TextToSpeech(Controller.this, ttsInitListener);
                        } else {
                            doTTS();
                        }
                    }
                } else {
                    // Voice data is missing or failed the check, so the install screen is opened
                    // and nothing is spoken for this request.
                    Intent i = new Intent();
                    i.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(i);
                }
                break;
            }
            case 3: // handle return values of an entity task
                if (resultCode == RESULT_OK && data != null) {
                    @SuppressWarnings("unchecked")
                    Entity entity = (Entity)data.getSerializableExtra("entity");
                    @SuppressWarnings("unchecked")
                    Message message = (Message)data.getSerializableExtra("message");
                    @SuppressWarnings("unchecked")
                    String task = (String)data.getSerializableExtra("task");
                    @SuppressWarnings("unchecked")
                    ArrayList<EntityTaskPanel> fieldPanels = (ArrayList)data.getSerializableExtra("fieldPanels");
                    final AbstractList list = getActiveList();
                    // Results are applied only when the active list is an entity list and both the
                    // entity and the message arrived.
                    if (entity != null && message != null && list != null && list.isEntityList) {
                        Content.getInstance().storeEntityMessageData(entity, message);
                        final EntityList entityList = (EntityList)list;
                        // Post-task work runs off the UI thread. The warning is posted back
                        // because dialogs must be shown on the UI thread.
                        runOnWorkerThread(new Runnable() {
                            @Override
                            public void run() {
                                // returnCode 1 means success and 3 means failure. Any other code
                                // takes no action here.
                                if (message.returnCode == 1) {   // task was successful
                                    entityList.postTaskRun(task, entity);
                                } else if (message.returnCode == 3) {
                                    entityList.postTaskFailure(task, entity, fieldPanels);
                                    // A blank failure message is replaced with generic text that
                                    // names the task.
                                    if (message.returnMsg == null || message.returnMsg.trim().length() == 0) {
                                        message.returnMsg = displayUtilities.getStringResource("Unspecified task error for") + " '" + entityList.getTaskDisplayName(task, "") + "'";
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showWarning(message.returnMsg);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                break;
            case 5: { // photo result: keep photoUri only on success, then run the stored callback
                // On anything but RESULT_OK, photoUri is cleared before the callback reads it.
                photoUri = resultCode == Activity.RESULT_OK ? photoUri : null;
                // The callback stored in nonConfigurationMap runs only if it is a
                // SerializableRunnable.
                Object object = nonConfigurationMap.retrieve("callback");
                if (object != null && object instanceof SerializableRunnable) {
                    SerializableRunnable callback = (SerializableRunnable)object;
                    runOnUiThread(callback);
                }
                break;
            }
            case 6:  // download result: remove the download and ask for a restart
                // downloadID -1 means no download is pending. It is reset after removal so the
                // same download is not removed twice.
                if (NotificationHandler.downloadID != -1 && NotificationHandler.downloadManager != null) {
                    NotificationHandler.downloadManager.remove(NotificationHandler.downloadID);
                    NotificationHandler.downloadID = -1;
                }
                // Any result other than a cancel asks for a restart.
                if (resultCode != Activity.RESULT_CANCELED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInformation(displayUtilities.getStringResource("Please restart the app."));
                        }
                    });
                }
                break;
            case 7:  // picked photos: copy each one to a temp file and keep its path
                // Cleared first. Unlike case 8, the callback below runs even when the pick was
                // cancelled, and it then sees photoUri as null.
                photoUri = null;
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // ClipData carries multi-selection on API 19 and later. A single pick arrives
                    // through getData, and a missing URI leaves a null slot.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && data.getClipData() != null) {
                        ClipData clipdata = data.getClipData();
                        photoUri = new String[clipdata.getItemCount()];
                        for (int i = 0; i < clipdata.getItemCount(); i++) {
                            Uri item = clipdata.getItemAt(i).getUri();
                            if (item != null) {
                                photoUri[i] = item.toString();
                            }
                        }
                    } else {
                        photoUri = new String[1];
                        Uri item = data.getData();
                        if (item != null) {
                            photoUri[0] = item.toString();
                        }
                    }
                    for (int i = 0; i < photoUri.length; i++) {
                        Uri myUri = Uri.parse(photoUri[i]);
                        if (myUri != null) {
                            try {
                                File outputFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() + "/tempPhoto.jpg");
                                // An earlier copy is deleted so createNewFile can succeed. If it
                                // still returns false, the entry keeps its content URI string.
                                if (outputFile.exists()) {
                                    //noinspection ResultOfMethodCallIgnored
                                    outputFile.delete();
                                }
                                if (outputFile.createNewFile()) {
                                    InputStream inputStream = new BufferedInputStream(getContentResolver().openInputStream(myUri));
                                    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                                    // n is the count actually read, so the last partial chunk is
                                    // written exactly. For example, 2500 bytes are written as
                                    // 1024, 1024 and 452.
                                    byte[] buffer = new byte[1024];
                                    int n;
                                    while ((n = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, n);
                                    }
                                    outputStream.close();
                                    inputStream.close();
                                    // After a full copy the entry holds the local file path. If
                                    // the copy throws, the entry keeps the original URI string and
                                    // the error is reported.
                                    photoUri[i] = Uri.fromFile(outputFile).getPath();
                                }
                            } catch (Exception e) {
                                reportException(e);
                            }
                        }
                    }
                }
                {
                    Object object = nonConfigurationMap.retrieve("callback");
                    if (object != null && object instanceof SerializableRunnable) {
                        SerializableRunnable callback = (SerializableRunnable)object;
                        runOnUiThread(callback);
                    }
                }
                break;
            case 8: { // picked files: collect uri, display name and size of each
                // All three are cleared so a cancelled pick leaves them null. In this case the
                // callback runs only on RESULT_OK.
                fileUri = null;
                fileName = null;
                fileSize = null;
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && data.getClipData() != null) {
                        ClipData clipdata = data.getClipData();
                        // fileUri, fileName and fileSize are parallel arrays, and index i
                        // describes the same file in all three.
                        fileUri = new String[clipdata.getItemCount()];
                        this.fileName = new String[clipdata.getItemCount()];
                        this.fileSize = new String[clipdata.getItemCount()];
                        for (int i = 0; i < clipdata.getItemCount(); i++) {
                            Uri item = clipdata.getItemAt(i).getUri();
                            if (item != null) {
                                fileUri[i] = item.toString();
                            }
                        }
                    } else {
                        fileUri = new String[1];
                        this.fileName = new String[1];
                        this.fileSize = new String[1];
                        Uri item = data.getData();
                        if (item != null) {
                            fileUri[0] = item.toString();
                        }
                    }

                    for (int i=0; i<fileUri.length; i++) {
                        // Null slots are skipped and leave their name and size null.
                        if (fileUri[i] == null) {
                            continue;
                        }
                        Uri uri = Uri.parse(fileUri[i]);
                        if (uri != null) {
                            Cursor cursor = this.getContentResolver().query(uri, null, null, null, null, null);
                            try {
                                // If the provider returns no row, the name and size for that index
                                // stay null.
                                if (cursor != null && cursor.moveToFirst()) {
                                    this.fileName[i] = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                                    // A provider may not know the size. The size is kept as a
                                    // string of bytes, and "Unknown" is stored when it is null.
                                    if (!cursor.isNull(sizeIndex)) {
                                        this.fileSize[i] = cursor.getString(sizeIndex);
                                    } else {
                                        this.fileSize[i] = "Unknown";
                                    }
                                }
                            } finally {
                                // The cursor is closed in finally, so it is released even when a
                                // column read throws.
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }

                    Object object = nonConfigurationMap.retrieve("callback");
                    if (object != null && object instanceof SerializableRunnable) {
                        SerializableRunnable callback = (SerializableRunnable)object;
                        runOnUiThread(callback);
                    }
                }
                break;
            }
            // Only the URIs are filled here. The name and size arrays are allocated with null
            // entries, and nothing is cleared when the result is not OK.
            case 9:  // OPEN MULTIPLE/SINGLE FILE/etc
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && data.getClipData() != null) {
                        ClipData clipdata = data.getClipData();
                        fileUri = new String[clipdata.getItemCount()];
                        this.fileName = new String[clipdata.getItemCount()];
                        this.fileSize = new String[clipdata.getItemCount()];
                        for (int i = 0; i < clipdata.getItemCount(); i++) {
                            Uri item = clipdata.getItemAt(i).getUri();
                            if (item != null) {
                                fileUri[i] = item.toString();
                            }
                        }
                    } else {
                        fileUri = new String[1];
                        this.fileName = new String[1];
                        this.fileSize = new String[1];
                        Uri item = data.getData();
                        if (item != null) {
                            fileUri[0] = item.toString();
                        }
                    }
                    Object object = nonConfigurationMap.retrieve("callback");
                    if (object != null && object instanceof SerializableRunnable) {
                        SerializableRunnable callback = (SerializableRunnable)object;
                        runOnUiThread(callback);
                    }
                }
                break;
            // Codes 21 to 26 are location settings resolutions. Each passes the returned states to
            // checkLocationStates whenever data is present.
            case 21: { // location settings check
                if (data != null) {
                    checkLocationStates(LocationSettingsStates.fromIntent(data));
                }
                break;
            }
            case 22: { // location settings for the location dialog
                if (data != null) {
                    checkLocationStates(LocationSettingsStates.fromIntent(data));
                }
                switch (resultCode) {
                    case RESULT_OK:
                        // The dialog is opened only if it is not already open and the activity is
                        // not finishing.
                        if (!isLocationDialogOpen() && !isFinishing()) {
                            locationDialog.show();
                        }
                        break;
                    case RESULT_CANCELED:
                        if (isLocationDialogOpen()) {
                            locationDialog.dismiss();
                        }
                        break;
                }
                break;
            }
            // Declining the required location settings shows a dialog that cannot be cancelled and
            // exits the app once it closes.
            case 23: { // required location settings (exit the app in this case)
                if (data != null) {
                    checkLocationStates(LocationSettingsStates.fromIntent(data));
                }
                switch (resultCode) {
                    case RESULT_OK:
                        break;
                    case RESULT_CANCELED:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (alert != null && alert.isShowing()) {
                                    alert.cancel();
                                }
                                alert = new AlertDialog.Builder(Controller.this).create();
                                alert.setTitle(displayUtilities.getStringResource("Error"));
                                alert.setIcon(warningIcon);
                                alert.setMessage(displayUtilities.getStringResource("The app requires Google location services. Please enable it in Android settings. If you continue to get this message, try uninstalling the app and then re-install it."));
                                alert.setCancelable(false);
                                // cancel() also dismisses a dialog, so this exits the app however
                                // the alert closes, including when another branch replaces it
                                // through alert.cancel().
                                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        doExit(Activity.RESULT_CANCELED);
                                    }
                                });
                                if (!isFinishing()) {
                                    alert.show();
                                }
                            }
                        });
                        break;
                }
                break;
            }
            case 24: { // mapping (stay in app if location isn't enabled)
                if (data != null) {
                    checkLocationStates(LocationSettingsStates.fromIntent(data));
                }
                switch (resultCode) {
                    case RESULT_OK:
                        showInformation(displayUtilities.getStringResource("Location services enabled. You can use the mapping features now. Please retry your last action."));
                        break;
                    case RESULT_CANCELED:
                        hideMapAdapter();
                        break;
                }
                break;
            }
            case 25: { // SORT BY DISTANCE
                if (data != null) {
                    checkLocationStates(LocationSettingsStates.fromIntent(data));
                }
                switch (resultCode) {
                    case RESULT_OK:
                        showInformation(displayUtilities.getStringResource("Location services enabled. You can sort by distance now."));
                        // The distance button is clicked in code with its click sound muted, so
                        // the sort runs again without an audible tap, then sound is restored.
                        if (getActiveList().isEntityList) {
                            EntityList entityList = (EntityList)getActiveList();
                            entityList.distanceButton.setSoundEffectsEnabled(false);
                            entityList.distanceButton.performClick();
                            entityList.distanceButton.setSoundEffectsEnabled(true);
                        }
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
            }
            case 26: { // location settings, retry the last action
                if (data != null) {
                    checkLocationStates(LocationSettingsStates.fromIntent(data));
                }
                switch (resultCode) {
                    case RESULT_OK:
                        showInformation(displayUtilities.getStringResource("Location services enabled. Please retry your last action."));
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
            }
        }

        // For any request code, a cancelled result that carries a non-empty "error" extra also
        // shows that text as a warning.
        if (resultCode == RESULT_CANCELED && data != null) {
            String error = data.getStringExtra("error");
            if (error != null && !error.isEmpty()) {
                showWarning(error);
            }
        }
        // super runs last, after this activity has handled the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("all")
    final void doTTS() {
        if (ttsShowPlayer) {
            showProgressDialog(displayUtilities.getStringResource("Converting text") + "...");
        }
        if (Build.VERSION.SDK_INT >= 21) {
            if (ttsShowPlayer) {
                File file = new File(getExternalFilesDir("soundfiles") + "/speak.wav");
                tts.synthesizeToFile(ttsText, null, file, "textid");
            } else {
                // QUEUE_FLUSH drops any speech still queued before speaking this text.
                tts.speak(ttsText, TextToSpeech.QUEUE_FLUSH, null, "texid");
            }
        } else {
            if (ttsShowPlayer) {
                String s = getExternalFilesDir("soundfiles") + "/speak.wav";
                tts.synthesizeToFile(ttsText.toString(), null, s);
            } else {
                tts.speak(ttsText.toString(), TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissionsStr, @NonNull int[] grantResults) {
        // Codes 10, 12 and 14 take no action on the result. Code 11 refreshes the widgets of every
        // active list. Code 13 starts location monitoring or exits the app.
        switch (requestCode) {
            case 10:
                // An interrupted permission request delivers empty arrays, so a length check comes
                // before reading grantResults[0].
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            case 12:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            case 11:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    for (AbstractList list : activeLists) {
                        list.updateWidgets();
                    }
                }
                break;
            case 13:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the interval and distance stored in locationMonitorSeconds and
                    // locationMonitorMeters, because the permission result does not carry them.
                    startLocationMonitor(locationMonitorSeconds, locationMonitorMeters);
                } else {
                    // Location permission is required here. A denial or an interrupted request
                    // exits the app with RESULT_CANCELED.
                    doExit(Activity.RESULT_CANCELED);
                }
                break;
            case 14:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
        }
    }
}
