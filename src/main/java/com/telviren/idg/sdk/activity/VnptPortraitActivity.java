/*
 * Runs the portrait step of the face-check flow: shows a guide screen, then a camera and capture
 * screen, and sends the captured portrait to a server for upload, masked-face, liveness, compare,
 * register and encode checks. onSetupFragments builds the camera and guide fragments and starts
 * one background HandlerThread. onCameraReady adds the capture fragment once the camera reports
 * ready. onCaptured posts three tasks to that thread, which run in order and record raw responses
 * and success flags in the activity's fields. The chain ends on the UI thread, either in
 * finishWithResult, which packs those fields into result extras, or in one of the posted result
 * runnables.
 */
package com.telviren.idg.sdk.activity;

import ekyc.face.core.detector.FaceDetector;
import ekyc.sdk.internal.core.activity.BaseSdkActivity;
import ekyc.sdk.internal.core.activity.CompareResultRunnable;
import ekyc.sdk.internal.core.activity.EncodeResultRunnable;
import ekyc.sdk.internal.core.activity.FaceAddRunnable;
import ekyc.sdk.internal.core.activity.PermissionRationaleListener;
import app.ekyc.capture.BaseFragment;
import app.ekyc.capture.Camera1Fragment;
import app.ekyc.capture.Camera2Fragment;
import app.ekyc.capture.CameraCallback;
import app.ekyc.capture.StandardPortraitFragment;
import app.ekyc.capture.HelpVideoFragment;
import app.ekyc.capture.PortraitFragment;
import app.ekyc.capture.FaceGuideFragment;
import ekyc.sdk.internal.core.network.ApiClient;
import ekyc.sdk.internal.core.util.CheckUtil;
import ekyc.sdk.internal.core.util.DialogHelper;
import ekyc.sdk.internal.core.util.SdkConfig;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.BaseResultResponse;
import com.telviren.idg.sdk.model.CompareFaceObject;
import com.telviren.idg.sdk.model.CustomerInformation;
import com.telviren.idg.sdk.model.LivenessResult;
import com.telviren.idg.sdk.model.MaskedObject;
import com.telviren.idg.sdk.utils.SDKEnum;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class VnptPortraitActivity extends BaseSdkActivity implements StandardPortraitFragment.CaptureCallback, CameraCallback, StandardPortraitFragment.CompleteCallback, FaceGuideFragment.FaceGuideListener, HelpVideoFragment.OnUnderstandListener {
    /**
     * Decoded from the saved preview file at the end of onCaptured. finishWithResult only checks
     * that it is non-empty before adding the PORTRAIT_IMAGE path.
     */
    public Bitmap portraitBitmap;

    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;

    public Handler backgroundHandler;
    public HandlerThread backgroundThread;

    /**
     * Guard for onCameraReady. It is reset to false in onSetupFragments and set to true after the
     * capture fragment is created.
     */
    public boolean cameraReady = false;

    public String[] cameraPermissions = {Manifest.permission.CAMERA};

    /**
     * Raw response bodies, written by the static request helpers on the background thread and read
     * by finishWithResult. A string stays empty when its request is skipped or fails before
     * returning.
     */
    public String encodeResult = "";
    public String compareResult = "";
    public String livenessResult = "";
    /**
     * Shared across all requests. Once any call times out, every later call in the chain skips its
     * network request. finishWithResult reports it as NETWORK_PROBLEM "timeout" and then clears
     * it.
     */
    public boolean networkTimeout = false;
    public String registerResult = "";
    /**
     * Holds the success flags that gate face registration. It is replaced by the CUSTOMER_INFO
     * extra when one is present; otherwise this empty instance is used.
     */
    public CustomerInformation customerInfo = new CustomerInformation();
    /**
     * Value returned by the portrait upload. It is passed to the masked-face request and copied
     * into customerInfo as its ipfs value.
     */
    public String portraitHash = "";
    public String maskedResult = "";

    @Override
    public void onSetupFragments() {
        // Loads the face model first, before any camera or capture fragment is created.
        FaceDetector.loadModel(this);
        cameraReady = false;
        Intent i = getIntent();
        // The extra is JSON for a CustomerInformation. If it is missing or empty, the default
        // instance above is kept.
        String customerInfoString = i.getStringExtra("CUSTOMER_INFO");

        Gson gson = new Gson();

        if (!CheckUtil.isEmpty(customerInfoString)) {
            customerInfo = gson.fromJson(customerInfoString, CustomerInformation.class);
        }

        // Checks that are switched off are marked successful in advance, so the AND of the flags
        // in onCaptured is not blocked by a check that never runs. For example, with compare
        // disabled, only liveness and masked-face decide whether registration happens.
        if (!SdkConfig.compareEnabled) {
            customerInfo.setCompareSuccess(true);
        }

        if (!SdkConfig.faceLivenessAdvanced && SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
            customerInfo.setLivenessSuccess(true);
        }

        if (!SdkConfig.faceLivenessStandard && SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            customerInfo.setLivenessSuccess(true);
        }

        // registerFace enables face registration and the REGISTER_RESULT extra.
        if (SdkConfig.autoRegister) {
            SdkConfig.registerFace = true;
        }

        // The rationale dialog and the direct request both lead to onRequestPermissionsResult.
        // Setup continues below either way, without waiting for the user's answer.
        if (ContextCompat.checkSelfPermission(this, cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, cameraPermissions[0])) {
                DialogHelper.showDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission), new PermissionRationaleListener(this));
            } else {
                // 20190 is the request code that onRequestPermissionsResult matches and reuses
                // when it asks again.
                ActivityCompat.requestPermissions(this, cameraPermissions, 20190);
            }
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            // The standard guide image is the default. Only a language equal to the ENGLISH value
            // picks the _en image, and VIETNAMESE or any other value keeps the default.
            int drawable = R.drawable.guide_face_standard;
            if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                drawable = R.drawable.guide_face_standard;
            } else if (!CheckUtil.isEmpty(SdkConfig.language) && SdkConfig.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                drawable = R.drawable.guide_face_standard_en;
            }
            faceGuideFragment = FaceGuideFragment.newInstance(drawable);
            faceGuideFragment.listener = this;
        } else if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
            helpVideoFragment = HelpVideoFragment.newInstance();
            helpVideoFragment.understandListener = this;
        }

        // The camera fragment is chosen by API level here. onCameraReady, onSwitchCamera and
        // showCameraUi pick it by SdkConfig.cameraApi, so that setting must name the fragment
        // created here.
        if (CheckUtil.isLollipop()) {
            camera2Fragment = new Camera2Fragment();
            camera2Fragment.cameraCallback = this;

            if (SdkConfig.cameraType == SDKEnum.CameraTypeEnum.FRONT.getValue()) {
                camera2Fragment.cameraFacing = SDKEnum.CameraTypeEnum.FRONT.getValue();
            }

            fragmentTransaction.add(R.id.cameraContainer, camera2Fragment);
        } else {
            camera1Fragment = new Camera1Fragment();
            camera1Fragment.cameraCallback = this;

            if (SdkConfig.cameraType == SDKEnum.CameraTypeEnum.FRONT.getValue()) {
                camera1Fragment.cameraFacing = SDKEnum.CameraTypeEnum.FRONT.getValue();
            }

            fragmentTransaction.add(R.id.cameraContainer, camera1Fragment);
        }

        // When the guide is on, it fills uiContainer now, and the capture fragment replaces it
        // later through showCameraUi. When the guide is off, onCameraReady adds the capture
        // fragment directly.
        if (SdkConfig.guideEnabled) {
            if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
                fragmentTransaction.add(R.id.uiContainer, faceGuideFragment);
            } else if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
                fragmentTransaction.add(R.id.uiContainer, helpVideoFragment);
            }
        }

        fragmentTransaction.commit();

        ApiClient.init();

        // One looper thread runs the posted tasks one at a time in posting order. onCaptured
        // relies on this so that the upload finishes before the masked-face check reads
        // portraitHash.
        backgroundThread = new HandlerThread("OkHttpBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Called by the camera fragment through CameraCallback.
     */
    public void onCameraReady() {
        // The guard makes this body run once per onSetupFragments, even if the camera reports ready
        // repeatedly.
        if (!cameraReady) {
            Log.d("IDG_PortraitActivity", "onCameraReady");

            // A new transaction is needed because the one from onSetupFragments was already
            // committed.
            fragmentTransaction = fragmentManager.beginTransaction();

            BaseFragment fragment = null;

            if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
                standardPortraitFragment = StandardPortraitFragment.newInstance();
                fragment = standardPortraitFragment;
                standardPortraitFragment.captureCallback = this;
                standardPortraitFragment.completeCallback = this;

                if (!SdkConfig.guideEnabled) {
                    fragmentTransaction.add(R.id.uiContainer, fragment);
                }
            } else if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
                portraitFragment = PortraitFragment.newInstance();
                fragment = portraitFragment;
                portraitFragment.captureListener = this;
                portraitFragment.completeListener = this;

                if (!SdkConfig.guideEnabled) {
                    fragmentTransaction.add(R.id.uiContainer, fragment);
                }
            }

            if (SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA2.getValue()) {
                camera2Fragment.setCameraEnabled(true);
            } else if (SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA1.getValue()) {
                camera1Fragment.setCameraEnabled(true);
            }

            // Set before the commit, so a later call skips this body even if the commit is still
            // pending.
            cameraReady = true;

            fragmentTransaction.commit();

            // For ADVANCED, busy is cleared only after the camera is enabled and the transaction
            // is committed.
            if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
                portraitFragment.busy = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        // quit drops the tasks still queued, such as pending uploads and checks. join then
        // blocks until the one running ends.
        backgroundThread.quit();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_vnpt_identity;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code used in onSetupFragments and in the retry below is handled.
        if (requestCode == 20190) {

            // Only denied permissions are collected. With an empty grantResults, count stays 0 and
            // the request is treated as granted.
            Map<String, Integer> perms = new HashMap<>();
            int count = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    perms.put(permissions[i], grantResults[i]);
                    count++;
                }
            }

            // When everything is granted, the help video's voice guide is restarted, but only if
            // that fragment exists and the guide is shown. Any existing player is released first.
            if (count == 0) {
                if (helpVideoFragment != null && SdkConfig.guideEnabled) {
                    if (helpVideoFragment.guidePlayer != null)
                        helpVideoFragment.releasePlayer();
                    helpVideoFragment.playVoiceGuide();
                }
            } else {
                // Only the first denied permission decides which dialog is shown
                for (Iterator<Map.Entry<String, Integer>> it = perms.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Integer> entry = it.next();
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey());

                    // While a rationale can still be shown, the confirming button asks again.
                    // Without one, it opens the app's settings page and closes this screen.
                    if (showRationale) {
                        DialogHelper.showDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission), new DialogHelper.DialogCallback() {
                            @Override
                            public void onCancel() {
                                finish();
                            }

                            @Override
                            public void onConfirm() {
                                ActivityCompat.requestPermissions(VnptPortraitActivity.this, permissions, 20190);
                            }
                        });

                        return;
                    } else {
                        DialogHelper.showDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission_denied), new DialogHelper.DialogCallback() {
                            @Override
                            public void onCancel() {
                                finish();
                            }

                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                                finish();
                            }
                        });

                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onCaptured(Bitmap portraitBitmap, Bitmap leftPortrait, Bitmap rightPortrait) {
        // An empty capture is ignored: no loading indicator is shown and no request is made.
        if (CheckUtil.isBitmapEmpty(portraitBitmap)) {
            return;
        }

        // The copy is what the upload task gets. The original is recycled right away, so the task
        // must not touch it.
        final Bitmap copy = portraitBitmap.copy(Bitmap.Config.ARGB_8888, false);
        portraitBitmap.recycle();

        showLoading();

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                uploadPortrait(VnptPortraitActivity.this, copy);
            }
        });
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The masked-face check runs after the upload task because it sends portraitHash.
                // When the check is off, the flag is set directly so registration is not blocked.
                if (SdkConfig.maskedFaceEnabled) {
                    checkMaskedFace(VnptPortraitActivity.this);
                } else {
                    customerInfo.setMarkedSucess(true);
                }
            }
        });
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The operator && binds tighter than ||, so the condition means liveness is on for
                // the running version type. This matches the presets in onSetupFragments.
                if (SdkConfig.faceLivenessAdvanced && SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue() || SdkConfig.faceLivenessStandard && SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
                    checkLiveness(VnptPortraitActivity.this);
                } else {
                    customerInfo.setLivenessSuccess(true);
                }

                if (SdkConfig.compareEnabled) {
                    checkCompareFace(VnptPortraitActivity.this);
                } else {
                    customerInfo.setCompareSuccess(true);
                }

                // SdkConfig.registerFace is set from autoRegister in onSetupFragments. When it is
                // false, no face is registered.
                if (SdkConfig.registerFace && customerInfo.isCompareSuccess() && customerInfo.isLivenessSuccess() && customerInfo.isMarkedSucess()) {
                    fetchFaceAddResult();
                } else {
                    // When encoding is on, the screen is not finished here. fetchEncodeResult
                    // below posts EncodeResultRunnable for that.
                    if (!SdkConfig.encodeEnabled) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                finishWithResult(VnptPortraitActivity.this);
                            }
                        });
                    }
                }

                // This also runs after a registration attempt, so with both features on,
                // FaceAddRunnable and EncodeResultRunnable are both posted to the UI thread.
                if (SdkConfig.encodeEnabled) {
                    fetchEncodeResult(VnptPortraitActivity.this);
                }
            }
        });

        // Loads the preview that FaceDetector saved, so finishWithResult can tell whether a
        // preview image exists to report.
        this.portraitBitmap = BitmapFactory.decodeFile(FaceDetector.getPreviewPath(getApplicationContext(), "portrait_preview"));
    }

    @Override
    public void onShowCamera() {
        // Without the guide, the capture fragment was already added in onCameraReady, so there is
        // nothing to show.
        if (SdkConfig.guideEnabled) {
            showCameraUi();
        }
    }

    /**
     * Swaps whatever fragment is in uiContainer. commitNow applies the swap before returning, so
     * the new fragment is attached when callers continue.
     */
    public final void showFragment(BaseFragment fragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        // A new transaction is needed because an earlier one was already committed.
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.uiContainer, fragment);
        fragmentTransaction.commitNow();
    }

    @Override
    public void onSwitchCamera() {
        // The choice follows SdkConfig.cameraApi, so the matching fragment from onSetupFragments
        // must exist.
        if (SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA1.getValue()) {
            camera1Fragment.switchCamera();
        } else if (SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA2.getValue()) {
            camera2Fragment.switchCamera();
        }
    }

    @Override
    public void onShowFaceGuide() {
        // Shows the guide fragment created for the running version type. That fragment is built in
        // onSetupFragments even when the guide is off.
        if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            showFragment(faceGuideFragment);
        } else if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
            showFragment(helpVideoFragment);
        }
    }

    public final void showCameraUi() {
        // The capture fragments used here are the ones created in onCameraReady, so they are null
        // before the camera has reported ready.
        if (SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA2.getValue()) {
            // Camera2 takes the configured facing through setCameraType.
            camera2Fragment.setCameraType(SdkConfig.cameraType);
            if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
                showFragment(standardPortraitFragment);
            } else if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
                showFragment(portraitFragment);
            }
        } else if (SdkConfig.cameraApi == SDKEnum.CameraEnum.CAMERA1.getValue()) {
            // With Camera1 and the front camera, the camera is switched to the other facing before
            // the capture fragment is swapped in.
            if (SdkConfig.cameraType == SDKEnum.CameraTypeEnum.FRONT.getValue()) {
                camera1Fragment.switchCamera();
            }
            if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
                showFragment(standardPortraitFragment);
            } else if (SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
                showFragment(portraitFragment);
            }
        }
    }

    @Override
    public void onUnderstand() {
        // Reached from the help video, so without the guide the capture fragment is already in
        // place.
        if (SdkConfig.guideEnabled) {
            showCameraUi();
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = null;
        // Camera2 devices use the Material alert theme. The positive button leaves the screen and the
        // negative button only closes the dialog.
        if (CheckUtil.isLollipop()) {
            // The check is the same API-level test that chose Camera2 in onSetupFragments.
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        AlertDialog.Builder alertDialogBuilder = builder.setTitle(R.string.str_thongBao)
                .setMessage(R.string.back_pressed_guide_msg).setPositiveButton(R.string.back_pressed_guide_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.back_pressed_guide_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Runs on the background thread. A timeout sets networkTimeout, which makes every later
     * request skip. Any other failure leaves portraitHash and ipfs unchanged.
     */
    public static void uploadPortrait(VnptPortraitActivity activity, Bitmap bitmap) {
        try {
            activity.portraitHash = ApiClient.postPortrait(activity.getApplicationContext(), bitmap);
            // Copying the hash into customerInfo means the later requestAddFace call carries it.
            activity.customerInfo.setIpfs(activity.portraitHash);
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Liveness succeeds only when the parsed response has the expected message code and the
     * object's liveness equals "success". When the request was skipped because of an earlier
     * timeout, the flag keeps its earlier value.
     */
    public static void checkLiveness(VnptPortraitActivity activity) {
        try {
            if (!activity.networkTimeout) {
                activity.livenessResult = ApiClient.requestLivenessFace();
                Gson gson = new Gson();
                BaseResultResponse<LivenessResult> livenessResultObject = gson.fromJson(activity.livenessResult, new TypeToken<BaseResultResponse<LivenessResult>>() {}.getType());

                if (livenessResultObject != null && livenessResultObject.getMessage() != null && livenessResultObject.getMessage().equals("IDG-00000000") && livenessResultObject.getObject().getLiveness().equals("success")) {
                    activity.customerInfo.setLivenessSuccess(true);
                }
            }
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The request sends the hash from uploadPortrait, so this check depends on running after the
     * upload in the background queue.
     */
    public static void checkMaskedFace(VnptPortraitActivity activity) {
        try {
            if (!activity.networkTimeout) {
                activity.maskedResult = ApiClient.requestMaskedFace(activity.portraitHash);
            }
        } catch (InterruptedIOException e) {
            // This is the only timeout handler in these helpers that does not print the stack
            // trace.
            activity.networkTimeout = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Parse whatever masked-face response is available, even after a failed request
            try {
                Gson gson = new Gson();
                BaseResultResponse<MaskedObject> maskedResponse = gson.fromJson(activity.maskedResult, new TypeToken<BaseResultResponse<MaskedObject>>() {}.getType());

                if (maskedResponse != null && maskedResponse.getMessage() != null && maskedResponse.getMessage().equals("IDG-00000000")) {
                    // The masked flag is set only when the parsed object's masked value is exactly
                    // "no". An empty, missing or other value leaves it false and blocks
                    // registration.
                    if (maskedResponse.getObject() != null && !CheckUtil.isEmpty(maskedResponse.getObject().getMasked()) && maskedResponse.getObject().getMasked().equals("no")) {
                        activity.customerInfo.setMarkedSucess(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The response is parsed even when the request was skipped, so compareResult then holds
     * whatever value it had before.
     */
    public static void checkCompareFace(VnptPortraitActivity activity) {
        try {
            if (!activity.networkTimeout) {
                activity.compareResult = ApiClient.requestCompareFace();
            }

            Gson gson = new Gson();
            BaseResultResponse<CompareFaceObject> compareFaceResult = gson.fromJson(activity.compareResult, new TypeToken<BaseResultResponse<CompareFaceObject>>() {}.getType());

            // The object's msg is upper-cased before the comparison, so "match" and "Match" also
            // count as success.
            if (compareFaceResult != null && compareFaceResult.getMessage() != null && compareFaceResult.getMessage().equals("IDG-00000000") && compareFaceResult.getObject().getMsg().toUpperCase().equals("MATCH")) {
                activity.customerInfo.setCompareSuccess(true);
            }
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // CompareResultRunnable is posted only when compare is on and registration is off.
            // When registration is on, FaceAddRunnable is posted instead.
            if (SdkConfig.compareEnabled && !SdkConfig.registerFace) {
                activity.runOnUiThread(new CompareResultRunnable(activity));
            }
        }
    }

    /**
     * The UI-thread runnable is posted from finally, so it runs after success, failure or a
     * skipped request alike.
     */
    public static void fetchEncodeResult(VnptPortraitActivity activity) {
        try {
            if (!activity.networkTimeout) {
                activity.encodeResult = ApiClient.encodeFace();
            }
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(new EncodeResultRunnable(activity));
        }
    }

    /**
     * An instance method, unlike the other request helpers, so it uses the fields directly. The
     * caller has already checked the masked flag; it is checked again here together with the
     * timeout flag.
     */
    private void fetchFaceAddResult() {
        try {
            if (customerInfo.isMarkedSucess() && !networkTimeout) {
                registerResult = ApiClient.requestAddFace(customerInfo);
            }
        } catch (InterruptedIOException e) {
            networkTimeout = true;
            Log.d("IDG_PortraitActivity", "timeout addFace");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // FaceAddRunnable is posted from finally, so it runs even when the request was skipped
            // or failed and registerResult is still empty.
            runOnUiThread(new FaceAddRunnable(this));
        }
    }

    /**
     * Builds the result Intent from the fields filled in by the background tasks. Each check adds
     * its extra only when that check is enabled. The masked-face response and DOCUMENT_TYPE are
     * always added.
     */
    public static void finishWithResult(VnptPortraitActivity activity) {
        Intent intent = new Intent();

        if (SdkConfig.compareEnabled) {
            intent.putExtra("COMPARE_RESULT", activity.compareResult);
        }
        // These two liveness conditions are the same ones onCaptured uses to decide whether
        // liveness runs.
        if (SdkConfig.faceLivenessAdvanced && SdkConfig.versionType == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
            intent.putExtra("LIVENESS_RESULT", activity.livenessResult);
        }
        if (SdkConfig.faceLivenessStandard && SdkConfig.versionType == SDKEnum.VersionSDKEnum.STANDARD.getValue()) {
            intent.putExtra("LIVENESS_RESULT", activity.livenessResult);
        }
        if (SdkConfig.encodeEnabled) {
            intent.putExtra("ENCODE_RESULT", activity.encodeResult);
        }
        if (SdkConfig.registerFace) {
            intent.putExtra("REGISTER_RESULT", activity.registerResult);
        }
        intent.putExtra("MASKED_FACE_RESULT", activity.maskedResult);

        // Having no connection takes priority over a timeout. In that case networkTimeout is not
        // cleared here.
        if (!CheckUtil.isNetworkConnected(activity)) {
            intent.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if (activity.networkTimeout) {
            intent.putExtra("NETWORK_PROBLEM", "timeout");
            activity.networkTimeout = false;
        }

        // The extra carries the preview file path, not the bitmap. The bitmap is only used to
        // confirm that the file decoded.
        if (!CheckUtil.isBitmapEmpty(activity.portraitBitmap)) {
            intent.putExtra("PORTRAIT_IMAGE", FaceDetector.getPreviewPath(activity.getApplicationContext(), "portrait_preview"));
        }

        // HASH_PORTRAIT is added only when the upload returned a non-empty hash.
        if (!CheckUtil.isEmpty(activity.portraitHash)) {
            intent.putExtra("HASH_PORTRAIT", activity.portraitHash);
        }

        intent.putExtra("DOCUMENT_TYPE", SdkConfig.documentType);

        // RESULT_OK is set on every path through this method, including when network problems are
        // reported in the extras.
        activity.setResult(RESULT_OK, intent);

        activity.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
