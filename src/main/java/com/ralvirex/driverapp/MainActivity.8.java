package com.ralvirex.driverapp;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.exifinterface.media.ExifInterface;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController;
import com.ralvirex.driverapp.controllers.DestinationModeController;
import com.ralvirex.driverapp.controllers.DocumentController;
import com.ralvirex.driverapp.controllers.DriverDocumentController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.OdoMeterController;
import com.ralvirex.driverapp.controllers.PreBookingBidController;
import com.ralvirex.driverapp.controllers.PrebookModeController;
import com.ralvirex.driverapp.controllers.QrCodePaymentController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.UserEnquiryController;
import com.ralvirex.driverapp.controllers.ZoneChangeController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.DriverDocument;
import com.ralvirex.driverapp.data.Licence;
import com.ralvirex.driverapp.data.PendingDetailUpdate;
import com.ralvirex.driverapp.fragment.profile.LicenceFragment;
import com.ralvirex.driverapp.interfaces.ImageIntentCallback;
import com.ralvirex.driverapp.interfaces.OnBackProvider;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.DateExpiryHelper;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.view.ResultCode;
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen. It listens to many controllers, drives the image capture and pick flow that feeds
 * the uploads, and keeps the toolbar and vehicle alert icons in step with licence, document and
 * incentive state.
 */
public class MainActivity
extends BaseActivity
implements JobOfferController.Listener,
UserEnquiryController.Listener,
StatusController.Listener,
ZonesController.ZonesListener,
Connection.ConnectionListener,
Connection.InitConnectionListener,
PaymentSubject.Listener,
MessageController.Listener,
LocationController.MockLocationListener,
OdoMeterController.Listener,
Connection.PrinterListener,
PreBookingBidController.Listener,
DocumentController.DocumentChangeListener,
PrebookModeController.PrebookModeChangeListener,
DriverDocumentController.DriverDocumentChangeListener,
ZoneChangeController.Listener,
OnBackProvider,
QrCodePaymentController.QrCodePaymentListener,
DestinationModeController.DestinationModeTimerListener,
BidJobListDataController.Interface {
   private ImageIntentCallback imageIntentCallback;
   /**
    * Pixel sizes are worked out once, when the activity is built. The incentive dot is 12dp square
    * with a 12dp top margin. The licence icon is 23dp with a 5dp margin.
    */
   private int incentiveDotSize = UtilMethods.dpToPx(12);
   private int incentiveDotMargin = UtilMethods.dpToPx(12);
   private int licenceSize = UtilMethods.dpToPx(23);
   private int licenceMargin = UtilMethods.dpToPx(5);
   private Toolbar mActionBar;
   private MainNetworkViewModel mainNetworkViewModel;
   private NavigationViewModel navigationViewModel;
   private Uri outputFileUri;
   private View toolBar;
   private View toolBarLayout;
   private ImageView toolBarLogo;
   private TextView toolBarTitle;
   private ImageView toolbarAlertView;
   private View toolbarEmergencyView;
   private ImageView vehicleAlertView;
   /**
    * The no-argument Handler binds to the looper of the thread that builds the activity.
    */
   private final Handler handler=new Handler();
   private final Runnable imageNotFoundRunnable = () -> imageNotFoundDialog();


   /**
    * Configuration.driverDetails is read with no null check here, so it must be set before this is
    * called.
    */
   public void processDriverDetailsStatus() {
      // Get licences and updates.
      PendingDetailUpdate[] pendingDetailUpdateArray = Configuration.driverDetails.getPendingUpdates();
      Licence[] licenceArray = Configuration.driverDetails.getLicences();


      boolean expiredLicence = DateExpiryHelper.hasExpiredLicences(pendingDetailUpdateArray, licenceArray);
      boolean expiredOrRejected = expiredLicence || DateExpiryHelper.hasRejectedLicences(pendingDetailUpdateArray, licenceArray);
      boolean rejectedDetailsUpdate = DateExpiryHelper.hasRejectedDetailUpdate(pendingDetailUpdateArray);
      // True only for warning status
      boolean warningLicence = DateExpiryHelper.hasWarningLicences(pendingDetailUpdateArray, licenceArray);

      // The first flag marks any issue, including warnings. The second marks only expired or
      // rejected items.
      this.handleDriverProfileNotification(warningLicence || expiredOrRejected || rejectedDetailsUpdate,
              expiredOrRejected || rejectedDetailsUpdate);

      this.processVehicleDetailsStatus();
   }

   public boolean processVehicleDetailsStatus() {
      // With no vehicle details, the vehicle icon and the toolbar icon are left as they were.
      if (Configuration.vehicleDetails == null) {
         return false;
      }
      PendingDetailUpdate[] pendingDetailUpdateArray = Configuration.vehicleDetails.getPendingUpdates();
      Licence[] licenceArray = Configuration.vehicleDetails.getLicences();
      boolean expiredOrRejected = DateExpiryHelper.hasExpiredLicences(pendingDetailUpdateArray, licenceArray)
              || DateExpiryHelper.hasRejectedLicences(pendingDetailUpdateArray, licenceArray);

      if (expiredOrRejected || DateExpiryHelper.hasRejectedDetailUpdate(pendingDetailUpdateArray)) {
         // 0 is View.VISIBLE.
         this.vehicleAlertView.setVisibility(0);
         this.vehicleAlertView.setImageResource(R.drawable.circle_rejected);
         ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.red);
         this.vehicleAlertView.setBackgroundTintList(colorStateList);
      } else if (DateExpiryHelper.hasWarningLicences(pendingDetailUpdateArray, licenceArray)) {
         // Only the visibility changes here. The icon and tint stay as they were last set.
         this.vehicleAlertView.setVisibility(0);
      } else {
         // 4 is View.INVISIBLE, so the icon still takes up its space.
         this.vehicleAlertView.setVisibility(4);
      }

      this.handleExpiredAndWarningToolbarIcon();
      return true;
   }




   public void openImageIntent(String prefix, int requestCode, boolean cameraPicture, boolean multipleOptions, ImageIntentCallback imageIntentCallback)
           throws IOException {
      this.imageIntentCallback = imageIntentCallback;
      this.openImageIntent(prefix, requestCode, cameraPicture, multipleOptions);
   }

   public void openImageIntent(String prefix, int requestCode, boolean cameraPicture, boolean multipleOptions) throws IOException {
      File tempDir = new File(DataStore.getFilesDir(), "photos");
      if (!tempDir.exists()) {
         // The mkdir result is ignored. If the folder can't be made, createTempFile below throws
         // IOException.
         tempDir.mkdir();
      }
      // createTempFile throws IllegalArgumentException if the prefix is shorter than three
      // characters.
      File tempPhoto = File.createTempFile(prefix, "-photo", tempDir);

      // The authority must match a FileProvider entry whose paths cover the photos folder.
      // Otherwise getUriForFile throws IllegalArgumentException.
      this.outputFileUri = FileProvider.getUriForFile(this.getApplicationContext(), "com.ralvirex.driverapp.provider", tempPhoto);

      ArrayList<Intent> intentList = new ArrayList<Intent>();
      Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
      List<ResolveInfo> resolveInfoList =
              this.getPackageManager().queryIntentActivities(cameraIntent, 0);
      // One explicit intent is built per camera app, so each can be listed in a chooser and gets
      // the output Uri.
      for(ResolveInfo resolveInfo : resolveInfoList) {
         Intent intent = new Intent(cameraIntent);
         String packageName = resolveInfo.activityInfo.packageName;
         intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
         intent.setPackage(packageName);
         intent.putExtra("output", (Parcelable)this.outputFileUri);
         // 1 matches Camera.CameraInfo.CAMERA_FACING_FRONT and 0 the back camera. This only
         // affects camera apps that read this extra.
         intent.putExtra("android.intent.extras.CAMERA_FACING", cameraPicture ? 1 : 0);
         intentList.add(intent);
      }

      String intentCaptionString;
      Intent intentPassed;
      if (multipleOptions) {
         // The user will choose if to launch the camera or to choose from gallery
         Intent intent2 = new Intent();
         intent2.setType("image/*");
         intent2.setAction("android.intent.action.GET_CONTENT");
         intentPassed = Intent.createChooser((Intent)intent2, (CharSequence)this.getString(R.string.select_source));
         intentCaptionString = "android.intent.extra.INITIAL_INTENTS";
         // The camera intents are listed next to the gallery pickers in the same chooser.
         intentPassed.putExtra(intentCaptionString, (Parcelable[])intentList.toArray(new Parcelable[0]));
      } else {
         // The user will not choose if to launch the camera or to choose from gallery. Use the available one
         if (intentList.isEmpty()) {
            // With no camera app nothing is launched, but the temp file and outputFileUri have
            // already been created.
            return;
         }
         if (intentList.size() > 1) {
            // The first camera intent becomes the chooser target and the rest become initial
            // intents, so each app appears once.
            Intent intent = intentList.remove(0);
            intentPassed = Intent.createChooser((Intent)intent, (CharSequence)this.getString(R.string.select_source));
            intentCaptionString = "android.intent.extra.INITIAL_INTENTS";
            intentPassed.putExtra(intentCaptionString, (Parcelable[])intentList.toArray(new Parcelable[0]));
         } else {
            intentPassed = intentList.get(0);
         }
      }
      //the launched activity should have the permissions to read the content by the Uri provider
      intentPassed.addFlags(1);
      this.startActivityForResult(intentPassed, requestCode);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      // While imageIntentCallback is set, every result takes this branch, whatever its request
      // code.
      if (requestCode == ResultCode.SELECT_PICTURE.getCode() || requestCode == ResultCode.PHOTO_FOR_UPLOAD.getCode() || requestCode == ResultCode.DOCUMENT_FOR_UPLOAD.getCode() || this.imageIntentCallback != null) {
         // Launched for an upload file activity
         if (resultCode == Activity.RESULT_OK) {
            Uri uri;
            // Got success.
            boolean isCamera = false;
            // The camera writes to outputFileUri and may return no intent or no data.
            if (intent == null || intent.getData() == null) {
               // A null intent will be passed when the uri is the value passed before the call
               isCamera = true;
            } else {
               String imageAction = intent.getAction();
               if (imageAction != null && imageAction.equals("android.media.action.IMAGE_CAPTURE")) {
                  isCamera = true;
               }
            }

            if (isCamera) {
               uri = this.outputFileUri;
            } else {
               uri = intent.getData();
            }
            // Get the bitmap from the uri
            Bitmap uploadedBitmap = this.getBitmap(uri);

            boolean isBitmapOk = false;
            if(uploadedBitmap != null) {
               try {
                  if (requestCode == ResultCode.SELECT_PICTURE.getCode()) {
                     // Uploading an image picture
                     Uri imageUri = DataStore.addThumbImage(Configuration.driverDetails.getCallSign(), uploadedBitmap);

                     if (imageUri != null) {
                        mainNetworkViewModel.uploadDriverImage(imageUri);
                        isBitmapOk = true;
                     }
                  } else if (requestCode == ResultCode.PHOTO_FOR_UPLOAD.getCode()) {
                     // Uploading a full size picture
                     byte[] cabImage = UtilMethods.compressBitmapToByteArray(uploadedBitmap, 1600, 1600);
                     if (cabImage != null) {
                        // 0 is sent as the job id when the driver is not busy.
                        long jobId = 0L;
                        if (StatusController.isBusy()) {
                           jobId = JobController.getJob().BookingID;
                        }
                        mainNetworkViewModel.uploadPicture(cabImage, jobId, uri.getLastPathSegment());
                        isBitmapOk = true;
                     }
                  } else if (requestCode == ResultCode.DOCUMENT_FOR_UPLOAD.getCode()) {
                     // Uploading a document picture
                     LicenceFragment detailFragment = (LicenceFragment) getSupportFragmentManager().findFragmentByTag(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_LICENCE_DETAIL.getTag());
                     if (detailFragment == null)
                        detailFragment = (LicenceFragment) getSupportFragmentManager().findFragmentByTag(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_LICENCE_DETAIL.getTag());
                     // If neither licence fragment is found, the image is dropped. It still counts
                     // as handled, so no dialog is shown.
                     if (detailFragment != null)
                        detailFragment.onImageReceived(uploadedBitmap.copy(uploadedBitmap.getConfig(), true));
                     isBitmapOk = true;
                  } else if (this.imageIntentCallback != null) {
                     this.imageIntentCallback.onImageReceived(uploadedBitmap.copy(uploadedBitmap.getConfig(), true));
                     // The callback is used once and cleared, so the next result falls back to the
                     // request code checks.
                     this.imageIntentCallback = null;
                     isBitmapOk = true;
                  }

               } catch (Exception e) {
                  FirebaseCrashlytics.getInstance().recordException(e);
               } finally {
                  // Delete the temp picture
                  try {
                     uploadedBitmap.recycle();
                  } catch (Exception e) {
                     FirebaseCrashlytics.getInstance().recordException(e);
                  }
                  File delTmp = null;
                  if (uri.getScheme().equals("file")) {
                     delTmp = new File(uri.getPath());
                  } else if (uri.getScheme().equals("content")) {
                     // For content Uris, the Uri path is resolved under the files folder. The
                     // check below limits deletion to the photos folder.
                     delTmp = new File(DataStore.getFilesDir(), uri.getPath());
                  }
                  if ( delTmp != null && isInsideFolder(delTmp, new File(DataStore.getFilesDir(), "photos")) && delTmp.exists() )
                     delTmp.delete();
               }
            }
            if (!isBitmapOk) {
               // If there is an issue uploading the picture, alert the user
               handler.post(imageNotFoundRunnable);
            }
            // Cleared only on RESULT_OK. A cancelled capture leaves outputFileUri and its temp
            // file in place.
            this.outputFileUri = null;
         }
      } else {
         // Various activities. Pass to the DataStore payment subject
         if (requestCode == ResultCode.SUM_UP_LOGIN_HANDLER.getCode() ||
                 requestCode == ResultCode.SUM_UP_TAKE_PAYMENT_HANDLER.getCode() ||
                 requestCode == ResultCode.SUM_UP_OPEN_SETTINGS.getCode() ||
                 requestCode == ResultCode.CABCARD_GO.getCode() )
            DataStore.getPaymentSubject().onActivityResult(resultCode, intent);
      }
   }
   /**
    * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
    * separator stops a sibling such as "photos2" from matching "photos". On IOException this
    * returns false, so nothing is deleted.
    */
   private static boolean isInsideFolder(File file, File folder) {
      try {
         String basePath = folder.getCanonicalPath() + File.separator;
         return file.getCanonicalPath().startsWith(basePath);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Returns null if the stream can't be opened or decoded. EXIF failures leave the bitmap
    * unrotated.
    */
   private Bitmap getBitmap(Uri uri) {
      Bitmap bitmap = null;

      InputStream imageStream = null;
      Bitmap imgBitmap = null;
      BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
      // Use a lower colour depth
      bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      // Dither when decoding
      bitmapOptions.inDither = true;
      try {
         imageStream = this.getContentResolver().openInputStream(uri);
         imgBitmap = BitmapFactory.decodeStream(imageStream, null, bitmapOptions);
      } catch (Exception e) {
         // Don't warn user
      } finally {
         if (imageStream != null) {
            try {
               imageStream.close();
            } catch (IOException e) {
               //do nothing
            }
         }
      }
      ExifInterface exif = null;
      if (imgBitmap != null) {
         // Turn the bitmap to normal orientation
         try {
            // The stream is opened again because decodeStream has already used up the first one.
            imageStream = this.getContentResolver().openInputStream(uri);
            exif = new ExifInterface(imageStream);
         } catch (Exception ex) {
         } finally {
            if (imageStream != null) {
               try {
                  imageStream.close();
               } catch (IOException e) {
                  //do nothing
               }
            }
         }
         int orientation = 1;
         if (exif != null)
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
         // EXIF values: 1 is normal and 0 is undefined. 3 means turn 180, 6 means turn 90
         // clockwise, and 8 means turn 90 anticlockwise. The mirrored values 2, 4, 5 and 7 leave
         // the matrix as identity, but they still go through createBitmap.
         if (orientation != 0 && orientation != 1) {
            Matrix matrix = new Matrix();
            if (orientation != 3) {
               if (orientation != 6) {
                  if (orientation == 8) {
                     //-90-degree
                     matrix.setRotate(-90);
                  }
               } else {
                  //+90-degree
                  matrix.setRotate(90);
               }
            } else {
               //180-degree
               matrix.setRotate(180);
            }

            bitmap = Bitmap.createBitmap(imgBitmap, 0, 0, imgBitmap.getWidth(), imgBitmap.getHeight(), matrix, true);
            // createBitmap can return the source itself. Recycling it then would destroy the
            // result.
            if (bitmap != imgBitmap) {
               try {
                  imgBitmap.recycle();
               } catch (Exception e) {
                  FirebaseCrashlytics.getInstance().recordException(e);
               }
            }

         } else {
            bitmap = imgBitmap;
         }
      }

      return bitmap;
   }

   private void setupToolBar() {
      this.toolBarLayout = this.findViewById(R.id.toolBarContainer);
      this.toolbarAlertView = this.toolBarLayout.findViewById(R.id.driver_alert_toolbar);
      this.toolbarEmergencyView = this.toolBarLayout.findViewById(R.id.emergency_alert_toolbar);
      this.toolBar = this.findViewById(R.id.btnActionBar1);
      this.toolBarLogo = this.findViewById(R.id.btnActionBarLogo1);
      this.toolBarTitle = this.findViewById(R.id.btnActionBarTitle1);
      // The title is cleared so that only the custom title view shows. mActionBar must be set
      // before this runs.
      this.mActionBar.setTitle("");
   }

   public void setToolBarTitle() {
      NavigationViewModel.FragmentDetail fragmentDetail = this.navigationViewModel.getTopFragmentDetail(this);
      if (fragmentDetail == null) {
         // When no fragment is on top, the base screen's detail sets the toolbar.
         this.setToolBar(this.getBaseDetail());
      } else {
         this.setToolBar(fragmentDetail);
      }
   }

   private void handleExpiredAndWarningToolbarIcon() {
      // Below web API version 64, the licence alert icon is always hidden. The incentive dot can
      // still show.
      if (ApiConfiguration.webApiVersion >= 64) {
         boolean driverExpiredLicences = false;
         boolean driverWarningLicences = false;
         boolean driverRejectedUpdate = false;
         boolean driverRejectedLicences = false;
         boolean vehicleExpiredLicences = false;
         boolean vehicleWarningLicences = false;
         boolean vehicleRejectedUpdate = false;
         boolean vehicleRejectedLicences = false;
         if (Configuration.driverDetails != null) {
            PendingDetailUpdate[] driverPendingUpdates = Configuration.driverDetails.getPendingUpdates();
            Licence[] driverLicences = Configuration.driverDetails.getLicences();
            driverExpiredLicences = DateExpiryHelper.hasExpiredLicences(driverPendingUpdates, driverLicences);
            driverWarningLicences = DateExpiryHelper.hasWarningLicences(driverPendingUpdates, driverLicences);
            driverRejectedLicences = DateExpiryHelper.hasRejectedLicences(driverPendingUpdates, driverLicences);
            driverRejectedUpdate = DateExpiryHelper.hasRejectedDetailUpdate(driverPendingUpdates);
         }
         if (Configuration.vehicleDetails != null) {
            PendingDetailUpdate[] vehiclePendingUpdates = Configuration.vehicleDetails.getPendingUpdates();
            Licence[] vehicleLicences = Configuration.vehicleDetails.getLicences();
            vehicleExpiredLicences = DateExpiryHelper.hasExpiredLicences(vehiclePendingUpdates, vehicleLicences);
            vehicleWarningLicences = DateExpiryHelper.hasWarningLicences(vehiclePendingUpdates, vehicleLicences);
            vehicleRejectedLicences = DateExpiryHelper.hasRejectedLicences(vehiclePendingUpdates, vehicleLicences);
            vehicleRejectedUpdate = DateExpiryHelper.hasRejectedDetailUpdate(vehiclePendingUpdates);
         }
         boolean vehicleOn = false;
         if (Configuration.vehicleDetails != null) {
            vehicleOn = true;
         }
         // && binds tighter than ||. Driver flags count on their own, and vehicle flags count only
         // when vehicle details exist.
         boolean hasExpiredLicences = driverExpiredLicences || vehicleExpiredLicences && vehicleOn;
         boolean hasWarningInLicences = driverWarningLicences || vehicleWarningLicences && vehicleOn;
         boolean hasRejectedLicences = driverRejectedLicences || vehicleRejectedLicences && vehicleOn;
         boolean hasRejectedUpdate = driverRejectedUpdate || vehicleRejectedUpdate && vehicleOn;
         ArrayList<DriverDocument> driverDocuments = DataStore.getDriverDocuments();
         Pair pastActionDate = DateExpiryHelper.isDriverDocumentsPastActionDate(driverDocuments);
         Pair warningTime = DateExpiryHelper.isDriverDocumentsInWarningTime(driverDocuments);
         // Size and margin are set back to licence values every time, because handleIncentives may
         // have shrunk the view to the dot size.
         this.toolbarAlertView.setVisibility(View.VISIBLE);
         ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)this.toolbarAlertView.getLayoutParams();
         marginLayoutParams.height = this.licenceSize;
         marginLayoutParams.width = this.licenceSize;
         marginLayoutParams.topMargin = this.licenceMargin;
         this.toolbarAlertView.setLayoutParams((ViewGroup.LayoutParams)marginLayoutParams);
         // Only the first value of each pair is used. The identity test matches the shared
         // Boolean.TRUE instance, and a null first counts as false.
         if (hasExpiredLicences || hasRejectedLicences || pastActionDate.first == Boolean.TRUE || hasRejectedUpdate) {
            this.toolbarAlertView.setImageResource(R.drawable.circle_rejected);
            ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.red);
            this.toolbarAlertView.setBackgroundTintList(colorStateList);
         } else if (hasWarningInLicences || warningTime.first == Boolean.TRUE) {
            this.toolbarAlertView.setImageResource(R.drawable.ic_detail_notification);
            ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.profile_alert);
            this.toolbarAlertView.setBackgroundTintList(colorStateList);
         } else {
            this.toolbarAlertView.setVisibility(View.GONE);
         }
      } else {
         this.toolbarAlertView.setVisibility(View.GONE);
      }
      // This runs last on purpose. When it applies, the incentive dot overrides any licence or
      // document alert, both its icon and its size.
      this.handleIncentives();
   }


   private void handleIncentives() {
      // The dot shows until the incentive intro has been seen in the menu, as long as incentives
      // are enabled.
      if (!SettingsController.getShownIncentiveIntroInMenu() && ApiConfiguration.getDriverSettings().showIncentives()) {
         this.toolbarAlertView.setVisibility(0);
         this.toolbarAlertView.setImageResource(R.drawable.circle_incentives);
         ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.red);
         this.toolbarAlertView.setBackgroundTintList(colorStateList);
         ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)this.toolbarAlertView.getLayoutParams();
         marginLayoutParams.height = this.incentiveDotSize;
         marginLayoutParams.width = this.incentiveDotSize;
         marginLayoutParams.topMargin = this.incentiveDotMargin;
         this.toolbarAlertView.setLayoutParams((ViewGroup.LayoutParams)marginLayoutParams);
      }
   }



}
