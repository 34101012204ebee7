/*
 * Runs one photo step of an auto-approve flow for the current job. The driver picks a photo, which
 * is shown with rounded corners and then uploaded, or skips it when the step is optional. The
 * arguments bundle carries the description, the optional and finish flags, and the answers from
 * earlier steps ("questionAnswer", "signatureAnswer"). A non-finish step passes those answers on
 * through showAndHandleAutoApprove. The finish step sends every answer with
 * sendAutoApproveResponse and, on success, writes them into JobController's descriptor list before
 * going back. Each pending request is tracked by a UUID field, and the matching doAfter callback
 * only receives it while the fragment is between onResume and onPause.
 */
package com.ralvirex.driverapp.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.data.AutoApproveDescriptor;
import com.ralvirex.driverapp.data.AutoApproveQuestionDescriptor;
import com.ralvirex.driverapp.interfaces.ImageIntentCallback;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexJob;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AutoApprovePhotoFragment extends BaseFragment implements OnBackPressedListener, View.OnClickListener, ImageIntentCallback, WebAPIConnection.CommandListener, RalvirexMessenger.CommandListener, JobOfferController.Listener {
	public static final String PARAM_DESC = "photoDescription";
	public static final String PARAM_OPTIONAL = "photoIsOptional";
	public static final String PARAM_IS_FINISH = "isFinish";
	/**
	 * Saved-state key that holds the result of the JPEG compress call, so it is true only when the
	 * backup file was written.
	 */
	private static final String PARAM_IS_BITMAP_SAVED = "photoBitmap";
	public static final String SEND_PHOTO_UUID = "uuidSendPhoto";
	public static final String SEND_AUTO_APPROVE_UUID = "uuidSendAutoApprove";
	public static final String RESULT_ANSWER = "photoAnswer";
	/**
	 * Fixed name in the app's private files directory, so at most one backed-up photo exists at a
	 * time.
	 */
	private final String BACKED_UP_NAME = "AutoApprovePhoto.jpg";
	/**
	 * Divisor for the corner radius: a 1600x1200 bitmap gets (1600+1200)*100/2240 = 125 px.
	 */
	private final int BASE_VALUE = 2240;
	private static final int REQUEST_PHOTO = 98;
	/**
	 * The Context constructor fills these strings, while the no-arg constructor leaves them null,
	 * so onCreateView loads them on the first null check.
	 */
	private String RES_STR_NO_PROOF;
	private String RES_STR_CHOOSE_PHOTO;
	private String RES_STR_DIFFERENT_PHOTO;

	private MainActivity mainActivity;
	private View rootView, completeContainer;
	private ImageView photo;
	private TextView noProofChangePhotoText;
	private boolean isOptional, isFinishFragment;
	/**
	 * Each field is non-null only while its request is pending, and doAfter compares responses
	 * against it.
	 */
	private UUID uuidUploadPicture, uuidSendAutoApproveResponse;

	public AutoApprovePhotoFragment(Context context) {
		RES_STR_NO_PROOF = context.getString(R.string.auto_approve_photo_no_proof);
		RES_STR_CHOOSE_PHOTO = context.getString(R.string.auto_approve_photo_choose_photo);
		RES_STR_DIFFERENT_PHOTO = context.getString(R.string.auto_approve_photo_different_photo);
	}

	public AutoApprovePhotoFragment() {
	}

	@Override
	public View getRootView() {
		return rootView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host activity to be MainActivity, whose loading, retry and
		// navigation helpers are used throughout.
		mainActivity = (MainActivity) getActivity();
		mainActivity.getInternalMeter().forceHideMeter();

		rootView = inflater.inflate(R.layout.fragment_auto_approve_photo, container, false);

		if (RES_STR_NO_PROOF == null) {
			RES_STR_NO_PROOF = getString(R.string.auto_approve_photo_no_proof);
			RES_STR_CHOOSE_PHOTO = getString(R.string.auto_approve_photo_choose_photo);
			RES_STR_DIFFERENT_PHOTO = getString(R.string.auto_approve_photo_different_photo);
		}


		rootView.findViewById(R.id.navigate_back).setOnClickListener(this);
		// Saved state is preferred because onSaveInstanceState copies the arguments into it along
		// with the backup flag. Re-setting it as arguments lets finishPhoto and doAfter read the
		// earlier answers through getArguments.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
		if (savedInstanceState != null)
			setArguments(savedInstanceState);

		((TextView) rootView.findViewById(R.id.description)).setText(bundle.getString(PARAM_DESC));

		photo = rootView.findViewById(R.id.photo);
		photo.setOnClickListener(this);
		rootView.findViewById(R.id.no_proof_or_different_container).setOnClickListener(this);
		noProofChangePhotoText = rootView.findViewById(R.id.no_proof_or_different_text);
		// Tapping the label skips only when its text equals RES_STR_NO_PROOF, so a required photo
		// is given a different text here.
		isOptional = bundle.getBoolean(PARAM_OPTIONAL, false);
		if (!isOptional)
			noProofChangePhotoText.setText(RES_STR_CHOOSE_PHOTO);

		// This container is shown by onImageReceived, and tapping it runs finishPhoto(UPLOAD),
		// which casts the current drawable to RoundedBitmapDrawable.
		completeContainer = rootView.findViewById(R.id.complete_container);
		completeContainer.setOnClickListener(this);

		// Restore the photo backed up in onSaveInstanceState, then delete the backup
		if (bundle.getBoolean(PARAM_IS_BITMAP_SAVED) && !(photo.getDrawable() instanceof RoundedBitmapDrawable)) {
			FileInputStream stream = null;
			try {
				stream = mainActivity.openFileInput(BACKED_UP_NAME);
				onImageReceived(BitmapFactory.decodeStream(stream));
			} catch (Exception ignored) {
			} finally {
				// The backup is deleted only when the stream was opened and closed, so it is used
				// for a single restore.
				File file;
				if (stream != null) {
					try {
						stream.close();
						file = new File(mainActivity.getFilesDir(), BACKED_UP_NAME);
					} catch (Exception ignored) {
						file = null;
					}
					if (file != null) {
						try {
							//noinspection ResultOfMethodCallIgnored
							file.delete();
						} catch (Exception ignored) {
						}
					}
				}
			}

		}

		isFinishFragment = bundle.getBoolean(PARAM_IS_FINISH);
		((TextView) rootView.findViewById(R.id.complete_text)).setText(isFinishFragment ? R.string.finish : R.string.done);

		// This listener is attached from onCreateView to onDestroyView, so a job rejection closes
		// the screen even while it is paused.
		JobOfferController.attach(this);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		JobOfferController.remove(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Going back clears the isShown flag on every question and restarts the flow with an empty
		// bundle, which drops the answers collected so far.
		if (id == R.id.navigate_back) {
			for (AutoApproveDescriptor question : JobController.getAutoApproveQuestions()) {
				question.setIsShown(false);
			}
			mainActivity.showAndHandleAutoApprove(new Bundle());
		} else if (id == R.id.photo) {
			// Open Photo Chooser
			try { mainActivity.openImageIntent("autoApprove", REQUEST_PHOTO, false, true, this);
			} catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
		} else if (id == R.id.complete_container) {
			finishPhoto(FinishState.UPLOAD);
		} else if (id == R.id.no_proof_or_different_container) {
			// The label text decides the action: the no-proof text skips the photo, while the
			// choose-photo or different-photo text opens the chooser.
			String label = noProofChangePhotoText.getText().toString();
			if (RES_STR_NO_PROOF.equals(label)) {
				// No proof
				finishPhoto(FinishState.SKIP);
			} else {
				// Different photo
				try { mainActivity.openImageIntent("autoApprove", REQUEST_PHOTO, false, true, this);
				} catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
			}
		}
	}

	/**
	 * UPLOAD comes from the complete button, FINISH from a successful upload, and SKIP from the
	 * no-proof label.
	 */
	enum FinishState {
		UPLOAD,
		FINISH,
		SKIP
	}

	private void finishPhoto(FinishState state) {
		if (state == FinishState.UPLOAD) {
			byte[] data = UtilMethods.compressBitmapToByteArray(((RoundedBitmapDrawable) photo.getDrawable()).getBitmap(), 1600, 1600);
			// With no busy job the ID is 0, so the name becomes "AutoApprove-0". A BookingID of
			// 4521 gives "AutoApprove-4521".
			long jobId = StatusController.isBusy() ? JobController.getJob().BookingID : 0L;
			uuidUploadPicture = WebAPIConnection.uploadPicture(data, jobId, "", String.format("AutoApprove-%d", jobId), null);
			mainActivity.startLoading(uuidUploadPicture);
		} else {
			// Skip or Finish
			Bundle previousBundle = getArguments();
			// FINISH counts as answered, and SKIP does not.
			boolean isPhotoAnswered = state != FinishState.SKIP;

			if (isFinishFragment) {
				String questionAnswer = previousBundle != null ? previousBundle.getString("questionAnswer", "") : "";
				boolean signatureAnswer = previousBundle != null && previousBundle.getBoolean("signatureAnswer", false);

				// Only the first PHOTO descriptor is marked unanswered.
				if (state == FinishState.SKIP) {
					for (AutoApproveDescriptor d : JobController.getAutoApproveQuestions())
						if (d.getType() == AutoApproveDescriptor.Type.PHOTO) {
							d.setIsAnswered(false);
							break;
						}
				}

				// The messenger takes negated flags, so a skipped photo is sent as true, and so is
				// a missing or false signature answer.
				uuidSendAutoApproveResponse = RalvirexMessenger.sendAutoApproveResponse(questionAnswer, !isPhotoAnswered, !signatureAnswer);
				mainActivity.startLoading(uuidSendAutoApproveResponse);
			} else {
				// Pass the answers on to the next step
				Bundle bundle = new Bundle();
				bundle.putBoolean(RESULT_ANSWER, isPhotoAnswered);

				if (state == FinishState.SKIP) {
					for (AutoApproveDescriptor d : JobController.getAutoApproveQuestions())
						if (d.getType() == AutoApproveDescriptor.Type.PHOTO) {
							d.setIsAnswered(false);
							break;
						}
				}

				// The signature answer is copied only if present, so a later step can tell a
				// missing signature step from a false answer.
				if (previousBundle != null) {
					bundle.putString("questionAnswer", previousBundle.getString("questionAnswer"));
					if (previousBundle.containsKey("signatureAnswer"))
						bundle.putBoolean("signatureAnswer", previousBundle.getBoolean("signatureAnswer"));
				}

				mainActivity.showAndHandleAutoApprove(bundle);
			}
		}
	}

	@Override
	public void onImageReceived(Bitmap bmp) {
		RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bmp);
		dr.setAntiAlias(true);
		dr.setCornerRadius(((bmp.getWidth() + bmp.getHeight()) * 100f) / BASE_VALUE);
		photo.setImageDrawable(dr);
		// The label now opens the chooser again instead of skipping, and the complete button
		// appears.
		noProofChangePhotoText.setText(RES_STR_DIFFERENT_PHOTO);
		completeContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean doAfter(WebAPIConnection.ResponseObject msg) {
		// The UUID is cleared before handling so that a retry can store a new one.
		if (UtilMethods.isMessage(uuidUploadPicture, msg)) {
			mainActivity.stopLoading(uuidUploadPicture);
			uuidUploadPicture = null;

			if (msg.isSuccess()) {
				List<AutoApproveDescriptor> questions = JobController.getAutoApproveQuestions();
				if (questions != null)
					for (AutoApproveDescriptor d : questions)
						if (d.getType() == AutoApproveDescriptor.Type.PHOTO) {
							d.setIsAnswered(true);
							break;
						}

				// After a successful upload, the FINISH path either forwards the answers or sends
				// the final response.
				finishPhoto(FinishState.FINISH);
			} else if (msg.isRetry()) {
				// The retry returns a new request UUID, which is stored so that its response is
				// matched here.
				uuidUploadPicture = mainActivity.retryDialog(msg);
				mainActivity.startLoading(uuidUploadPicture);
			} else if (isOptional) {
				// Allow skipping the photo again
				noProofChangePhotoText.setText(RES_STR_NO_PROOF);
			}
		}
		return false;
	}

	@Override
	public boolean doAfter(RalvirexMessenger.ResponseObject msg) {
		if (UtilMethods.isMessage(uuidSendAutoApproveResponse, msg)) {
			mainActivity.stopLoading(uuidSendAutoApproveResponse);
			uuidSendAutoApproveResponse = null;

			if (msg.isSuccess()) {
				List<AutoApproveDescriptor> listDescriptor = JobController.getAutoApproveQuestions();
				if (listDescriptor != null) {
					// The list is copied so that missing descriptors can be appended. Existing
					// descriptors are updated in place, and the copy then replaces the stored
					// list.
					ArrayList<AutoApproveDescriptor> tempListDescriptor = new ArrayList<>(listDescriptor);

					Bundle previousBundle = getArguments();
					// Answers collected by the previous steps
					String questionAnswer = previousBundle != null ? previousBundle.getString("questionAnswer", "") : "";
					// The value stays null when no signature step ran, so no signature descriptor
					// is added below.
					Boolean signatureAnswer = previousBundle != null && previousBundle.containsKey("signatureAnswer") ? previousBundle.getBoolean("signatureAnswer") : null;

					boolean hadQuestion = false;
					boolean hadSignature = false;
					for (AutoApproveDescriptor d : tempListDescriptor) {
						if (d.getType() == AutoApproveDescriptor.Type.QUESTION) {
							AutoApproveQuestionDescriptor adQuestion = (AutoApproveQuestionDescriptor) d;
							adQuestion.setAnswer(questionAnswer);
							hadQuestion = true;
						} else if (d.getType() == AutoApproveDescriptor.Type.SIGNATURE) {
							d.setIsAnswered(signatureAnswer);
							hadSignature = true;
						}
					}

					// No question descriptor yet: add one holding the answer
					if (!hadQuestion) {
						// A question descriptor is always present afterwards, holding the answer
						// even when it is an empty string.
						AutoApproveQuestionDescriptor descriptor = AutoApproveDescriptor.newQuestionInstance((String) null, (String[]) null, false);
						descriptor.setAnswer(questionAnswer);
						tempListDescriptor.add(descriptor);
					}

					// No signature descriptor yet: add one holding the answer
					if (!hadSignature && signatureAnswer != null) {
						AutoApproveDescriptor descriptor = AutoApproveDescriptor.newSignatureInstance(null, true, false);
						descriptor.setIsAnswered(signatureAnswer);
						tempListDescriptor.add(descriptor);
					}

					JobController.setAutoApproveQuestions(tempListDescriptor);
				}
				// Once the answers are stored, or when no descriptor list exists, the screen is
				// closed.
				getActivity().onBackPressed();
			} else if (msg.isRetry()) {
				uuidSendAutoApproveResponse = mainActivity.retryDialog(msg);
				mainActivity.startLoading(uuidSendAutoApproveResponse);
			}
		}
		return false;
	}

	@Override
	public void onJobOffered(RalvirexJob job) {

	}

	@Override
	public void onJobAccepted(RalvirexJob job) {

	}

	@Override
	public void onJobRejecting() {

	}

	@Override
	public void onJobRejected() {
		// A rejected job closes this screen.
		getActivity().onBackPressed();
	}

	@Override
	public void onJobOfferTick() {

	}

	@Override
	public void onResume() {
		super.onResume();

		// The back listener and the response listeners are registered only between onResume and
		// onPause.
		mainActivity.addFragmentBackListener(NavigationViewModel.FragmentDetail.AUTO_APPROVE_PHOTO_DETAIL, this);
		WebAPIConnection.attach(this);
		RalvirexMessenger.attach(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		mainActivity.removeFragmentBackListener(NavigationViewModel.FragmentDetail.AUTO_APPROVE_PHOTO_DETAIL);
		WebAPIConnection.remove(this);
		RalvirexMessenger.remove(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copying the arguments lets onCreateView rebuild the screen from saved state alone.
		outState.putAll(getArguments());
		
		if (photo.getDrawable() instanceof RoundedBitmapDrawable) {
			FileOutputStream stream = null;
			try {
				stream = mainActivity.openFileOutput(BACKED_UP_NAME, 0);
				// On an exception the flag is never put, so no restore is attempted.
				outState.putBoolean(PARAM_IS_BITMAP_SAVED, ((RoundedBitmapDrawable) photo.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, stream));
			} catch (Exception ignored) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception ignored) {
					}
				}
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
