package com.zalronix.fourun_driver.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.utilities.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The customer signs with a finger; Clear starts again and Save writes the drawing to a PNG file
 * of the app and returns its URI as the "signature_image_uri" extra.
 */
public class SignatureActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = SignatureActivity.class.getSimpleName();
    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        signatureView = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.signaturePad)).addView(signatureView);
        findViewById(R.id.btnClear).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnClear) {
            signatureView.clear();
        } else if (v.getId() == R.id.btnSave) {
            saveSignature();
        }
    }

    private void saveSignature() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(signatureView.getWidth(), 1), Math.max(signatureView.getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            signatureView.draw(canvas);
            File file = new File(getFilesDir(), "signature_" + System.currentTimeMillis() + ".png");
            try (OutputStream outputStream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }
            Intent result = new Intent();
            result.putExtra("signature_image_uri", Uri.fromFile(file).toString());
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception e) {
            Helper.reportException(e);
            Log.e(TAG, "saveSignature: ", e);
        }
    }

    /**
     * Draws the strokes of the finger in black.
     */
    static class SignatureView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
        }

        void clear() {
            path.reset();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }
    }
}
