package com.evririo.projects.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.evririo.projects.vanoord.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.io.ByteStreamsKt;

/**
 * Dialog that offers camera or gallery and reports the chosen image through
 * OnImageSelectedListener. Permission and activity results are turned into a nextAction code,
 * which onResume runs: 1 opens the gallery, 2 opens the camera, 3 rotates the captured photo, 4
 * dismisses.
 */
public class ImageSelectorDialog extends DialogFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Both request codes are used for the permission request and for the activity started
	 * afterwards, so each result handler can tell camera from gallery.
	 */
	private static final int REQUEST_CODE_CAMERA_PERMISSION = 102;
	private static final int REQUEST_CODE_STORAGE_PERMISSION = 103;

	private Uri mImageUri;

	private int requestCode;
	private OnImageSelectedListener mListener;
	private int nextAction = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			mImageUri = savedInstanceState.getParcelable("image_uri");
		}
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The camera writes to this URI while the activity may be recreated.
		outState.putParcelable("image_uri", mImageUri);
	}

	/**
	 * Set the image selected listener for when an image is selected. The request code is used to track the action given to this dialog, this code will be passed back to the activity or fragment through the listener.
	 */
	public void setListener(int requestCode, OnImageSelectedListener listener)
	{
		this.requestCode = requestCode;
		mListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Positions follow the order of the options array built in onCreateView: camera first,
		// then gallery.
		switch (position)
		{
			case 0:
				openCamera();
				break;
			case 1:
				openGallery();
				break;
		}
	}

	public void openGallery()
	{
		// If this returns false, a permission request has started; onRequestPermissionsResult sets
		// nextAction, and onResume calls this method again.
		if (hasPhotoPermission(REQUEST_CODE_STORAGE_PERMISSION))
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

			if (intent.resolveActivity(getActivity().getPackageManager()) != null)
			{
				startActivityForResult(intent, REQUEST_CODE_STORAGE_PERMISSION);
			}
		}
	}

	public void openCamera()
	{
		if (hasPhotoPermission(REQUEST_CODE_CAMERA_PERMISSION))
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// The photo is only taken when a capture activity exists and the device reports some
			// camera; otherwise the user only sees a toast.
			if (intent.resolveActivity(getActivity().getPackageManager()) != null && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
			{
				// The capture app writes into this new MediaStore row; the URI is kept because the
				// result intent is not read for camera captures.
				mImageUri = getExternalImageUri();
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				startActivityForResult(intent, REQUEST_CODE_CAMERA_PERMISSION);
			}
			else
			{
				Toast.makeText(getActivity(), R.string.err_no_camera, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
    private Uri getExternalImageUri()
	{
		// Title has the form IMG_ followed by year_month_day_hour_minute_second.
		String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
		String imageFileName = "IMG_" + timeStamp;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, imageFileName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		return requireContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Display a progressbar as a blocking loader.
	 */
	private void setToLoading()
	{
		ProgressBar progressBar = new ProgressBar(getContext());
		//Make sure we set a decent padding for displaying the progressbar.
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
		progressBar.setPadding(padding, padding, padding, padding);
		getDialog().setContentView(progressBar);
		//Make the dialog with wider so that the progressbar is displayed in the centre.
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getDialog().getWindow().setAttributes(params);
	}

	/**
	 * Rotate the image taken from a camera intent if it has Exif information attached to the image. After rotating the image the listener is called and the dialog is dismissed as per usual.
	 */
	private void rotateJpegToDefaultOrientationAsync()
	{
		//The image rotation is blocking, so it runs on a background thread.
		setCancelable(false);
		setToLoading();

		final Context context = getContext();
		// The rotated copy lives in the app cache under img/, named after the last segment of the
		// media URI. The listener receives this file's URI, not the MediaStore URI.
		final File outputFile = new File(context.getCacheDir(), "img/" + mImageUri.getLastPathSegment());

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				rotateJpegToDefaultOrientation(context, mImageUri, outputFile);

				//Make sure to run this on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						// A failed copy or rotation leaves no file, and nothing is selected.
						if (mListener != null && outputFile.exists())
						{
							mListener.onImageSelected(requestCode, Uri.fromFile(outputFile));
						}

						dismiss();
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Copy the image to the output file and rotate it according to its Exif orientation.
	 */
	private void rotateJpegToDefaultOrientation(Context context, Uri inputUri, final File outputFile)
	{
		// On an IOException the partly written copy is deleted, so the listener is not called.
		try
		{
			outputFile.getParentFile().mkdirs();
			InputStream input = context.getContentResolver().openInputStream(inputUri);
			OutputStream output = new FileOutputStream(outputFile);
			// The original is copied first, so rotation rewrites a private file and leaves the
			// MediaStore item unchanged.
			ByteStreamsKt.copyTo(input, output, 8 * 1024);
			input.close();
			output.close();

			ExifInterface exif = new ExifInterface(outputFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// Only the three plain rotations are handled; other orientation values, such as the
			// mirrored ones, leave the copy as it is.
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotateImage(outputFile, 90);
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					rotateImage(outputFile, 180);
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					rotateImage(outputFile, 270);
					break;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			outputFile.delete();
		}
	}

	private void rotateImage(File jpegFile, int degrees) throws IOException
	{
		// Exif is read before the file is overwritten, because compress() writes a JPEG without
		// the old metadata. saveAttributes() then puts those attributes back into the new file.
		ExifInterface exif = new ExifInterface(jpegFile.getAbsolutePath());
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap bitmap = BitmapFactory.decodeFile(jpegFile.getAbsolutePath());
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		bitmap.recycle();
		OutputStream fOutputStream = new BufferedOutputStream(new FileOutputStream(jpegFile));
		rotated.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
		rotated.recycle();
		fOutputStream.close();

		// The pixels are already upright, so orientation is reset to normal to stop viewers from
		// rotating the image again.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));
		exif.saveAttributes();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Cancelled results and the gallery path close the dialog immediately. A successful camera
		// capture keeps it open for the loader.
		boolean dismiss = true;

		if (requestCode == REQUEST_CODE_CAMERA_PERMISSION)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				//Process image rotation and dismiss dialog asynchronously
				dismiss = false;
				// Rotation is deferred to onResume so that the dialog and its window exist when
				// setToLoading replaces the content.
				nextAction = 3;
			}
			else if (mImageUri != null)
			{
				// A cancelled capture leaves the inserted MediaStore row empty.
				requireContext().getContentResolver().delete(mImageUri, null, null);
			}
		}
		else if (requestCode == REQUEST_CODE_STORAGE_PERMISSION)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (mListener != null)
				{
					// The gallery URI is passed on unchanged, without rotation or copying.
					mListener.onImageSelected(this.requestCode, intent.getData());
				}
			}
		}

		if (mListener == null)
		{
			Log.e("ImageSelectorDialog", "Activity returned but no listener has been set to receive the result!");
		}

		if (dismiss)
		{
			dismiss();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty result array means the request was interrupted; nextAction stays unchanged and
		// the dialog stays open.
		if (grantResults.length == 0)
		{
			return;
		}

		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
			{
				// A single denied permission is enough to close the dialog when the fragment next
				// resumes.
				nextAction = 4;
				Toast.makeText(getContext(), R.string.permission_rationale_files_denied, Toast.LENGTH_LONG).show();
				return;
			}
		}

		if (requestCode == REQUEST_CODE_STORAGE_PERMISSION)
		{
			nextAction = 1;
		}
		else if (requestCode == REQUEST_CODE_CAMERA_PERMISSION)
		{
			nextAction = 2;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String header = getString(R.string.pick_title);
		String[] options = new String[]{getString(R.string.pick_camera), getString(R.string.pick_gallery)};
		View view = inflater.inflate(R.layout.item_dialog_content, container, false);
		TextView text = view.findViewById(R.id.textTitle);
		text.setText(header);
		ListView list = view.findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.item_list_dialog, android.R.id.text1, options));
		list.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Each action runs at most once, because the code is reset right after the switch.
		switch (nextAction)
		{
			case 1:
				openGallery();
				break;
			case 2:
				openCamera();
				break;
			case 3:
				rotateJpegToDefaultOrientationAsync();
				break;
			case 4:
				dismiss();
				break;
		}

		//Ensure we don't re-execute the action next resume
		nextAction = -1;
	}

	public boolean hasPhotoPermission(int requestCode)
	{
		// Before Android M, permissions are granted at install time, so there is nothing to
		// request.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}

		String[] requestedPermissions;

		if (requestCode == REQUEST_CODE_CAMERA_PERMISSION)
		{
			// The camera path asks only for write access to external storage, the gallery path
			// only for read access.
			requestedPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
		}
		else
		{
			requestedPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
		}

		// Ask for required permissions that were not currently granted.
		List<String> permissionsToRequest = new ArrayList<>();

		for (String permission : requestedPermissions)
		{
			if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
			{
				permissionsToRequest.add(permission);
			}
		}

		if (permissionsToRequest.isEmpty())
		{
			// No permissions should be requested, all are already granted.
			return true;
		}

		final String[] permissions = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);

		// Display a dialog with rationale.
		if (shouldShowRequestPermissionRationale(permissions[0]))
		{
			showRequestPermissionRationale(requestCode, permissions, getRationaleMessage(requestCode));
		}
		else
		{
			// Permission has not been granted yet, request it directly.
			requestPermissions(permissions, requestCode);
		}

		return false;
	}

	/**
	 * Display a dialog that explains to the user that they have to grant the permissions provided as an argument to this method. Confirming the dialog requests these permissions.
	 */
	public void showRequestPermissionRationale(final int requestCode, final String[] permissions, int rationale)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(rationale);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				requestPermissions(permissions, requestCode);
			}
		});
		// The rationale can only be left through OK, which always triggers the system request.
		builder.setCancelable(false);
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	protected int getRationaleMessage(int requestCode)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_CAMERA_PERMISSION:
				return R.string.permission_rationale_files_camera;
			case REQUEST_CODE_STORAGE_PERMISSION:
				return R.string.permission_rationale_files_gallery;
		}

		// Returns 0 for any other request code.
		return 0;
	}

	/**
	 * Triggered when an image has been selected to use.
	 */
	public interface OnImageSelectedListener
	{
		public void onImageSelected(int requestCode, Uri image);
	}
}
