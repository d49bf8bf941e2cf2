/*
 * Shows one advert photo in an untitled dialog with buttons to delete, rotate or close it. The
 * photo and its position come from the "m_advertImage" and "m_index" arguments. A non-null image
 * path is decoded from local disk, while a null path means the photo is loaded from its large web
 * URL on a background task. Whichever bitmap ends up on screen is kept in m_bitmap, which the
 * rotate button reads and replaces. Delete asks the host BasePostAdvertScreen to remove the photo
 * at that index and then closes the dialog.
 */
package lordeRio.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutionException;

import lordeRio.application.R;
import lordeRio.models.AdvertImage;
import lordeRio.screens.BasePostAdvertScreen;
import lordeRio.tools.GlideApp;

public class AdvertImageDialogFragment extends DialogFragment
{
    private View m_view;
    private AdvertImage m_image;
    /**
     * Position of this photo in the host's photo list; it is passed back unchanged on delete.
     */
    private int m_index;

    private ImageButton m_btnDelete;
    private Button m_btnCancel;
    private ImageView m_ivImageView;
    /**
     * Bitmap from the image loader, kept apart from m_bitmap so rotation can tell it apart and
     * avoid recycling it.
     */
    private Bitmap m_glideBitmap = null;
    /**
     * Bitmap now on screen; it stays null until a load succeeds, and rotation does nothing while
     * it is null.
     */
    private Bitmap m_bitmap;

    private ImageButton m_btnRotate;

    private View.OnClickListener m_btnDeleteOnClickListener = new View.OnClickListener()
    {
        // The host activity must be a BasePostAdvertScreen, or this cast throws
        // ClassCastException.
        @Override
        public void onClick(View v)
        {
            ((BasePostAdvertScreen)getActivity()).removePhotoFromAdvert(m_index);

            dismiss();
        }
    };

    private View.OnClickListener m_btnCancelOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        m_view = inflater.inflate(R.layout.activity_advert_image_dialog_fragment, null, false);

        m_ivImageView = (ImageView)m_view.findViewById(R.id.aidf_ivImageView);
        m_btnCancel = (Button)m_view.findViewById(R.id.aidf_btnCancel);
        m_btnDelete = (ImageButton) m_view.findViewById(R.id.aidf_btnDelete);
        m_btnRotate = (ImageButton) m_view.findViewById(R.id.aidf_btnRotate);

        m_btnCancel.setOnClickListener(m_btnCancelOnClickListener);
        m_btnDelete.setOnClickListener(m_btnDeleteOnClickListener);
        m_btnRotate.setOnClickListener(m_btnRotateListener);

        Bundle args = getArguments();

        // The arguments and the image must both be present, or the getImage call below throws
        // NullPointerException.
        m_image = (AdvertImage)args.getSerializable("m_advertImage");
        m_index = args.getInt("m_index");

        // Check to see if we are getting the local image or downloaded web images
        String imageUrl = m_image.getImage();

        if (imageUrl == null)
        {
            // It's a web image
            loadWebPhoto(m_image);
        }
        else if (imageUrl != null)
        {
            File imgFile = new File(imageUrl); // Location of the local file

            // If the file is missing, the view stays empty and m_bitmap stays null.
            if (imgFile.exists())       // If file passed exists
            {
                // Decoded at full size; if the file cannot be decoded this yields null, and
                // m_bitmap stays null.
                Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                m_ivImageView.setImageBitmap(bitmap);
                m_bitmap = bitmap;
            }
        }

        return m_view;
    }

    public void loadWebPhoto(AdvertImage advertImage)
    {
        final String imageUrl = advertImage.getLargeWebUrl();

        // Runs the blocking load off the main thread, and hands the result back through
        // m_glideBitmap rather than through the task's result.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // Gives the worker thread a Looper only if it has none, because preparing a second
                // Looper on the same thread throws.
                if (Looper.myLooper() == null)
                    Looper.prepare();

                try
                {
                    // get() blocks this worker thread until the bitmap is ready or the load fails.
                    m_glideBitmap = GlideApp.with(getActivity())
                            .asBitmap()
                            .load(imageUrl)
                            .into(-1, -1)
                            .get();
                }
                catch (ExecutionException e)
                {
                    // After a failed load m_glideBitmap stays null, so onPostExecute shows
                    // nothing.
                    e.printStackTrace();
                }
                catch (InterruptedException i)
                {
                    i.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void dummy)
            {
                // Runs on the main thread, so the view can be updated here.
                if (m_glideBitmap != null)
                {
                    m_ivImageView.setImageBitmap(m_glideBitmap);
                    m_bitmap = m_glideBitmap;
                }
            }
        }.execute();
    }

    /**
     * Builds a copy turned 90 degrees clockwise, so a 400x300 bitmap becomes 300x400, and shows it;
     * the dialog stays open, so it can be turned again.
     */
    private View.OnClickListener m_btnRotateListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (m_bitmap != null)
            {
                Matrix mat = new Matrix();
                mat.postRotate(90);
                Bitmap bMapRotate = Bitmap.createBitmap(m_bitmap, 0, 0, m_bitmap.getWidth(), m_bitmap.getHeight(), mat, false);
                m_ivImageView.setImageBitmap(bMapRotate);
                // createBitmap may hand back the source object itself. The source is recycled only
                // when a separate bitmap came back and it is not the image loader's, which its
                // cache may hand out again, so neither the result nor a cached bitmap is recycled.
                if (!m_bitmap.equals(bMapRotate) && m_bitmap != m_glideBitmap)
                {
                    if (m_bitmap != null && !m_bitmap.isRecycled())
                    {
                        m_bitmap.recycle();
                    }
                }
                m_bitmap = bMapRotate;
            }
        }
    };
}
