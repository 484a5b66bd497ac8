/*
 * Lets the user replace or remove a patient's profile image by taking a photo or picking one from
 * the gallery. create builds the handler, shows the choice dialog and hands the handler to the
 * activity through ResultListener.onResult. The activity must then forward its activity results
 * (codes 365 and 178) and permission results (code 20) to this handler. The imagePath field
 * carries the prepared file path from launch to result. On success the old file is deleted, the
 * new path is set on the patient and saved with updateProfileImage; on cancel the prepared file is
 * deleted.
 */
package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cynorex.papp.MedicationDbHelper;
import com.cynorex.papp.R;

import app.model.Patient;
import app.model.ResultListener;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.BitmapLoader;
import app.util.FileUris;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageSourceHandler {
  private final Activity activity;
  private final Patient patient;
  private final Runnable onDone;
  /**
   * Path of the file prepared for the current capture or copy; it must be set before the result
   * arrives, because onActivityResult stores it on the patient or deletes it.
   */
  private String imagePath;

  private ImageSourceHandler(
      @NonNull Activity activity, @NonNull Patient patient, @Nullable Runnable onDone) {
    this.activity = activity;
    this.patient = patient;
    this.onDone = onDone;
  }

  public static ImageSourceHandler create(
      @NonNull Activity activity, @NonNull Patient patient, @Nullable Runnable onDone) {
    // create handler
    ImageSourceHandler handler = new ImageSourceHandler(activity, patient, onDone);
    // The dialog is shown before registration, so the activity receives a handler whose dialog is
    // already on screen.
    handler.showOptionsDialog();

    // register handler at calling activity
    if (activity instanceof ResultListener) {
      ((ResultListener) activity).onResult(handler);
    } else {
      // Without ResultListener the activity could never forward results to this handler, so
      // creation fails with a RuntimeException.
      throw new RuntimeException(
          "IPBImageHandler.callThisOnActivityResult(PBImageEditDialogHelper) must be implemented by the activity");
    }
    return handler;
  }

  private void launchCamera(Activity activity) {
    // permission issue
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      // Request code 20 is matched in onRequestPermissionsResult, which calls launchCamera again
      // once the permission is granted.
      ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, 20);
      return;
    }

    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // If no app can handle image capture, nothing is launched and onDone is not run.
    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
      // Create the File where the photo should go
      File photoFile = null;
      try {
        photoFile = BitmapLoader.createImageFile(activity);
        // Save the File path for use in ACTION_VIEW
        imagePath = photoFile.getAbsolutePath();
      } catch (IOException ex) {
        // Without a target file no camera is started, so the user sees no result and no callback
        // runs.
        AppLog.error("Kann kein File anlegen");
      }

      // Continue only if the File was successfully created
      if (photoFile != null) {
        // The camera app needs a URI it can write to; EXTRA_OUTPUT makes it save the full image
        // into the prepared file, not only return a thumbnail.
        Uri photoURI = FileUris.getUriForFile(activity, photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // Code 365 selects the camera branch in onActivityResult.
        activity.startActivityForResult(takePictureIntent, 365);
      }
    }
  }

  private void onCameraChosen(DialogInterface dialog, int which) {
    launchCamera(activity);
  }

  private void onGalleryChosen(DialogInterface dialog, int which) {
    launchGallery(activity);
  }

  /**
   * Deletes the current file, clears the path, saves the patient so the database matches, then
   * notifies the caller.
   */
  private void onRemoveConfirmed(
      MedicationDbHelper dbHelper, DialogInterface dialog, int which) {
    // remove the image
    BitmapLoader.deleteFile(patient.getImagePath());
    patient.setImagePath(null);
    dbHelper.updateProfileImage(patient);
    runCallback();
  }

  private void launchGallery(Activity activity) {
    // Create the File where the photo should go
    File photoFile = null;
    try {
      photoFile = BitmapLoader.createImageFile(activity);
      // Save the File path for use in ACTION_VIEW
      imagePath = photoFile.getAbsolutePath();
    } catch (IOException ex) {
      // Error occurred while creating the File
      AppLog.error("Kann kein File anlegen");
    }

    // Continue only if the File was successfully created
    if (photoFile != null) {
      // The chosen image arrives as the data URI of the result with code 178.
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      activity.startActivityForResult(intent, 178);
    }
  }

  /**
   * The Delete button is offered only when the patient's current image file exists; otherwise the
   * negative button just closes the dialog.
   */
  private void showOptionsDialog() {
    MedicationDbHelper dbHelper = MedicationDbHelper.getInstance(activity);
    AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
    builder.setTitle(R.string.dialog_choose_source);

    builder.setCancelable(true);
    if (BitmapLoader.hasFile(patient.getImagePath())) {
      builder
              .setMessage(R.string.dialog_choose_source_with_discard)
              .setPositiveButton(
                      R.string.take_photo, (dialog, which) -> onCameraChosen(dialog, which))
              .setNeutralButton(
                      R.string.from_gallery,
                      (dialog, which) -> onGalleryChosen(dialog, which))
              .setNegativeButton(
                      R.string.delete, (dialog, which) -> onRemoveConfirmed(dbHelper, dialog, which));
    } else {
      builder
              .setMessage(R.string.dialog_choose_source_without_discard)
              .setPositiveButton(R.string.take_photo, (dialog, which) ->
                  onCameraChosen(dialog, which))
              .setNeutralButton(R.string.from_gallery, (dialog, which) -> onGalleryChosen(
                  dialog, which))
              .setNegativeButton(R.string.cancel, null);
    }

    builder.show();
  }

  private void runCallback() {
    if (onDone != null) {
      onDone.run();
    }
  }

  /**
   * Returns true when the code belongs to this handler, so the activity can stop dispatching;
   * onDone runs in every handled case.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 365) {
      // The old file is deleted only on success, so cancelling keeps the current image.
      if (resultCode == Activity.RESULT_OK) {
        // remove old image
        BitmapLoader.deleteFile(patient.getImagePath());

        // A picture was taken and result is ok: show the taken picture
        patient.setImagePath(imagePath);
        MedicationDbHelper dbHelper = MedicationDbHelper.getInstance(activity);
        dbHelper.updateProfileImage(patient);
      } else {
        // User canceled: delete generated image if it exists
        BitmapLoader.deleteFile(imagePath);
      }
      // Done
      runCallback();
      return true;
    } else if (requestCode == 178) {
      if (resultCode == Activity.RESULT_OK) {
        // a file was selected and result is ok: create copy of the file
        Uri selectedImagePath = data.getData();
        // try-with-resources closes the source stream even if the copy fails.
        try (InputStream inputStream =
              activity.getContentResolver().openInputStream(selectedImagePath)) {
          // A new file is created for the copy, and imagePath now points to it.
          imagePath = BitmapLoader.createImageFile(activity).getAbsolutePath();
          try (OutputStream out = new FileOutputStream(new File(imagePath))) {
            // Copies in 4096-byte chunks until read returns -1; a 10000-byte image takes reads of
            // 4096, 4096 and 1808 bytes.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
              out.write(buffer, 0, len);
            }
            out.flush();
          }
        } catch (IOException e) {
          AppLog.printException(e);
          // A failed copy is dropped; the old image stays.
          BitmapLoader.deleteFile(imagePath);
          // The caller is still notified, so its view refreshes even though nothing changed.
          runCallback();
          return true;
        }

        // remove old image
        BitmapLoader.deleteFile(patient.getImagePath());

        // store copy as new remarks
        patient.setImagePath(imagePath);
        MedicationDbHelper dbHelper = MedicationDbHelper.getInstance(activity);
        dbHelper.updateProfileImage(patient);
      } else {
        // User canceled: delete generated image if it exists
        BitmapLoader.deleteFile(imagePath);
      }
      runCallback();
      return true;
    } else {
      // Foreign request codes are left for the activity to handle.
      return false;
    }
  }

  /**
   * A grant relaunches the camera; a denial consumes code 20 without running onDone.
   */
  public boolean onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == 20) {
      // If request is cancelled, the result arrays are empty
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        launchCamera(activity);
      }
      return true;
    } else {
      return false;
    }
  }
}
