/*
 * Shows a picked photo in a ShapeBlurView where the user blurs or mosaics the image through a
 * chosen shape, then saves the result as a PNG. onCreate decodes the image from the "path" Uri
 * extra, fills the shape list, and wires the border checkbox, the revert button and the stroke
 * colour picker. A single SeekBar controls whichever effect is active, and the mode field records
 * which one that is. save() asks for a file name, draws the view into a bitmap on a worker thread,
 * writes it to disk and opens ShowResultImageActivity with that file path.
 */
package com.velvatia.blurimage.views.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.adapters.ShapeBlurAdapter;
import com.velvatia.blurimage.ads.MyBaseActivityWithAds;
import com.velvatia.blurimage.colorpicker.ColorPickerDialog;
import com.velvatia.blurimage.listenners.OnItemToolClickListener;
import com.velvatia.blurimage.utils.AlertDialogUtils;
import com.velvatia.blurimage.utils.AppUtils;
import com.velvatia.blurimage.utils.BitmapUtils;
import com.velvatia.blurimage.utils.Idelegate;
import com.velvatia.blurimage.views.ProgressDialog;
import com.velvatia.blurimage.views.widgets.ShapeBlurView;

import java.io.FileOutputStream;
import java.io.IOException;

public class ShapeBlurActivity extends MyBaseActivityWithAds implements View.OnClickListener {
    private ProgressDialog mDialog;
    private SeekBar mSbLevel;
    private Button mBtnMosaic;
    private Button mBtnBlur;
    private Button mBtnSave;
    private Bitmap mSrcBitmap;
    /**
     * Active effect: 0 means blur and 1 means mosaic, as tested in blur(), mosaic() and
     * doFilter().
     */
    private int mode = 0;
    private ShapeBlurView mView;
    /**
     * Raw stroke resources. The click listener reads this array and fill_shapes with the same
     * adapter position, so both arrays, and tool_shapes shown in the list, must stay in the same
     * order and length.
     */
    private int[] stroke_shapes = {R.raw.s_1, R.raw.s_3, R.raw.s_4, R.raw.s_12, R.raw.s_9, R.raw.s_5, R.raw.s_27, R.raw.s_28, R.raw.s_26, R.raw.s_29, R.raw.s_8, R.raw.s_42, R.raw.s_7, R.raw.s_6, R.raw.s_18, R.raw.s_21, R.raw.s_15, R.raw.s_16, R.raw.s_17, R.raw.s_24, R.raw.s_44, R.raw.s_11, R.raw.s_19, R.raw.s_20, R.raw.s_22, R.raw.s_30, R.raw.s_38, R.raw.s_39, R.raw.s_43, R.raw.s_47, R.raw.s_49, R.raw.s_48, R.raw.s_57, R.raw.s_58, R.raw.s_50, R.raw.s_51, R.raw.s_31, R.raw.s_54, R.raw.s_10, R.raw.s_45, R.raw.s_46, R.raw.s_2, R.raw.s_53, R.raw.s_52, R.raw.s_13, R.raw.s_14, R.raw.s_25, R.raw.s_23, R.raw.s_33, R.raw.s_37, R.raw.s_34, R.raw.s_36, R.raw.s_35, R.raw.s_40, R.raw.s_32, R.raw.s_41, R.raw.s_55, R.raw.s_56};
    private int[] tool_shapes = {R.drawable.shape_1, R.drawable.shape_3, R.drawable.shape_4, R.drawable.shape_12, R.drawable.shape_9, R.drawable.shape_5, R.drawable.shape_27, R.drawable.shape_28, R.drawable.shape_26, R.drawable.shape_29, R.drawable.shape_8, R.drawable.shape_42, R.drawable.shape_7, R.drawable.shape_6, R.drawable.shape_18, R.drawable.shape_21, R.drawable.shape_15, R.drawable.shape_16, R.drawable.shape_17, R.drawable.shape_24, R.drawable.shape_44, R.drawable.shape_11, R.drawable.shape_19, R.drawable.shape_20, R.drawable.shape_22, R.drawable.shape_30, R.drawable.shape_38, R.drawable.shape_39, R.drawable.shape_43, R.drawable.shape_47, R.drawable.shape_49, R.drawable.shape_48, R.drawable.shape_57, R.drawable.shape_58, R.drawable.shape_50, R.drawable.shape_51, R.drawable.shape_31, R.drawable.shape_54, R.drawable.shape_10, R.drawable.shape_45, R.drawable.shape_46, R.drawable.shape_2, R.drawable.shape_53, R.drawable.shape_52, R.drawable.shape_13, R.drawable.shape_14, R.drawable.shape_25, R.drawable.shape_23, R.drawable.shape_33, R.drawable.shape_37, R.drawable.shape_34, R.drawable.shape_36, R.drawable.shape_35, R.drawable.shape_40, R.drawable.shape_32, R.drawable.shape_41, R.drawable.shape_55, R.drawable.shape_56};

    /**
     * Fill bitmaps for each shape. The list click handler reads it through the class name at the
     * same index as stroke_shapes.
     */
    public static int[] fill_shapes = {R.drawable.s_1, R.drawable.s_3, R.drawable.s_4, R.drawable.s_12, R.drawable.s_9, R.drawable.s_5, R.drawable.s_27, R.drawable.s_28, R.drawable.s_26, R.drawable.s_29, R.drawable.s_8, R.drawable.s_42, R.drawable.s_7, R.drawable.s_6, R.drawable.s_18, R.drawable.s_21, R.drawable.s_15, R.drawable.s_16, R.drawable.s_17, R.drawable.s_24, R.drawable.s_44, R.drawable.s_11, R.drawable.s_19, R.drawable.s_20, R.drawable.s_22, R.drawable.s_30, R.drawable.s_38, R.drawable.s_39, R.drawable.s_43, R.drawable.s_47, R.drawable.s_49, R.drawable.s_48, R.drawable.s_57, R.drawable.s_58, R.drawable.s_50, R.drawable.s_51, R.drawable.s_31, R.drawable.s_54, R.drawable.s_10, R.drawable.s_45, R.drawable.s_46, R.drawable.s_2, R.drawable.s_53, R.drawable.s_52, R.drawable.s_13, R.drawable.s_14, R.drawable.s_25, R.drawable.s_23, R.drawable.s_33, R.drawable.s_37, R.drawable.s_34, R.drawable.s_36, R.drawable.s_35, R.drawable.s_40, R.drawable.s_32, R.drawable.s_41, R.drawable.s_55, R.drawable.s_56};

    private RecyclerView mRcvShape;
    private ShapeBlurAdapter mAdapter;

    private AppCompatCheckBox mCheckBox;
    private ImageView mBtnChooseColor;
    private int mCurrentColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set layout main
        setContentView(R.layout.activity_shape_blur);

        // init view
        mDialog = new ProgressDialog(this, getString(R.string.save));
        mView = (ShapeBlurView) findViewById(R.id.view);

        mCheckBox = (AppCompatCheckBox) findViewById(R.id.checkbox);

        mBtnChooseColor = (ImageView) findViewById(R.id.btn_pick_color);

        mSbLevel = (SeekBar) findViewById(R.id.sb_level);
        mBtnBlur = (Button) findViewById(R.id.btn_blur);
        mBtnMosaic = (Button) findViewById(R.id.btn_mosaic);
        mBtnSave = (Button) findViewById(R.id.btn_save);
        //get intent
        Intent intent = getIntent();

        //init value
        Uri uri = intent.getParcelableExtra("path");
        // Precondition: the launching Intent must carry a Uri under "path". Only its path part is
        // used, and AppUtils.getRealPath resolves it.
        String uriPath = uri.getPath();


        String path = AppUtils.getRealPath(this, uriPath);
        // The decode is given a 600 by 600 target size. The result can be null, which the check
        // below handles.
        mSrcBitmap = BitmapUtils.decodeScaleBitmapFromPath(path, 600, 600);
        mView.setSrcBitmap(mSrcBitmap);
        // A failed decode shows a dialog whose OK button closes the activity. The rest of onCreate
        // still runs meanwhile, so the code below must tolerate a null source bitmap.
        if (mSrcBitmap == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error).setMessage(R.string.mss_cannot_open_image);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                }
            });
            builder.show();
        }

        // The checkbox is synced to the view's current border flag before its listener is
        // attached, so this initial set does not call changeUseBorder.
        mCheckBox.setChecked(mView.isUseBorder());

        // The adapter's preview icon stays null when decoding failed, because getShapeToolIcon is
        // only given a real bitmap.
        Bitmap icon = null;
        if (mSrcBitmap != null) {
            icon = BitmapUtils.getShapeToolIcon(mSrcBitmap);
        }

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mView.changeUseBorder(isChecked);
            }
        });

        findViewById(R.id.btn_revert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.revertBlurMode();
            }
        });

        mAdapter = new ShapeBlurAdapter(this, stroke_shapes, icon, tool_shapes);
        mRcvShape = (RecyclerView) findViewById(R.id.rcv_shape);
        mRcvShape.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRcvShape.setAdapter(mAdapter);
        mAdapter.setListener(new OnItemToolClickListener() {
            @Override
            public void onClick(int position) {
                // Decoded resources are immutable by default, so copy(..., true) makes a mutable
                // ARGB_8888 bitmap for the view. The matching stroke resource is then set from the
                // same position.
                mView.setShapeBitmap(BitmapFactory.decodeResource(getResources(), ShapeBlurActivity.fill_shapes[position]).copy(Bitmap.Config.ARGB_8888, true));
                mView.setShapeBitmapResource(stroke_shapes[position]);
            }
        });

        // White is the initial swatch colour. SRC_ATOP tints only the opaque pixels of the button
        // background.
        mCurrentColor = Color.WHITE;
        mBtnChooseColor.getBackground().setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_ATOP);
        mBtnChooseColor.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   // The picker opens on the last chosen colour. On
                                                   // selection, the stored colour, the swatch tint and
                                                   // the view's stroke colour are all updated together.
                                                   ColorPickerDialog colorPickerDialog = new ColorPickerDialog(ShapeBlurActivity.this, mCurrentColor, new ColorPickerDialog.OnColorSelectedListener() {
                                                       @Override
                                                       public void onColorSelected(int color) {
                                                           mCurrentColor = color;
                                                           mBtnChooseColor.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                                                           mView.setShapeStrokeColor(color);
                                                       }
                                                   });
                                                   colorPickerDialog.show();
                                               }
                                           }
        );

        // Progress runs from 0 to 20, and doFilter maps it to levels 5 to 25 by adding 5.
        mSbLevel.setMax(20);
        // This syncs the SeekBar to the blur level without reapplying it. It also attaches the
        // blur, mosaic and save click listeners, which are set only inside doFilter.
        doFilter(0, false);
        mBtnBlur.setBackgroundColor(getResources().getColor(R.color.color_selected));
    }

    @Override
    public void onClick(View v) {
        // Routes the three buttons that doFilter registered with this activity as their listener.
        switch (v.getId()) {
            case R.id.btn_save:
                save();
                break;
            case R.id.btn_blur:
                blur();
                break;
            case R.id.btn_mosaic:
                mosaic();
                break;
        }
    }

    private void blur() {
        // Tapping the mode that is already active does nothing. Switching restyles both buttons
        // and reapplies the stored blur level.
        if (mode != 0) {
            mode = 0;
            mBtnBlur.setBackgroundColor(getResources().getColor(R.color.color_selected));
            mBtnMosaic.setBackgroundColor(getResources().getColor(R.color.color_deselected));
            doFilter(mode, true);
        }
    }

    private void mosaic() {
        // Mirrors blur() for mode 1. For example, a stored mosaic level of 12 puts the SeekBar at
        // 7 and is applied to the view again.
        if (mode != 1) {
            mode = 1;
            mBtnBlur.setBackgroundColor(getResources().getColor(R.color.color_deselected));
            mBtnMosaic.setBackgroundColor(getResources().getColor(R.color.color_selected));
            doFilter(mode, true);
        }
    }

    /**
     * The parameter shadows the field, and the SeekBar listener captures this parameter. That is
     * why the listener is registered again on every mode switch, so drags affect the newly
     * selected effect. With use set to false, only the SeekBar position is synced.
     */
    private void doFilter(final int mode, boolean use) {

        if (mode == 0) {  //chon blur
            int blurLevel = mView.getBlurLevel();
            // Levels are stored offset by 5 from progress. For example, a blur level of 10 shows
            // as progress 5.
            mSbLevel.setProgress(blurLevel - 5);
            if (use) {
                mView.setBlurLevel(blurLevel);
            }
        } else { //chon mosaic
            int mosaicLevel = mView.getMosaicLevel();
            mSbLevel.setProgress(mosaicLevel - 5);
            if (use) {
                mView.setMosaicLevel(mosaicLevel);
            }
        }

        mSbLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The level is applied once, when the finger lifts, not on each progress step. For
            // example, releasing at progress 8 in blur mode sets the blur level to 13.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mode == 0) {
                    mView.setBlurLevel(seekBar.getProgress() + 5);
                } else {
                    mView.setMosaicLevel(seekBar.getProgress() + 5);
                }
            }
        });

        mBtnBlur.setOnClickListener(this);
        mBtnMosaic.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
        // This replaces the dialog built in onCreate, so the progress shown during a save uses the
        // R.string.saving text.
        mDialog = new ProgressDialog(this, getString(R.string.saving));
    }

    private void save() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by touching outside it, so only its two buttons close it.
        builder.setCancelable(false);
        builder.setTitle(R.string.title_save_file);
        final EditText input = new EditText(this);
        // filter charactor not allowed
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                // Each inserted character is tested against the forbidden set, so a typed or
                // pasted text containing one is rejected.
                for (int i = start; i < end; i++) {
                    if (" |\\?*<\":>+[]/'".indexOf(source.charAt(i)) >= 0) {
                        input.setError("The file name could not  contain the  char |\\?*<\":>+[]/'");
                        // Returning an empty string drops the whole insertion. Returning null
                        // below keeps the text as typed.
                        return "";
                    }
                }
                // The error is cleared as soon as an accepted edit goes through.
                input.setError(null);
                return null;
            }
        };
        // The 25-character length filter runs before the character filter.
        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilter.LengthFilter(25);
        filterArray[1] = filter;
        input.setFilters(filterArray);

        // setText passes through the filters. "shape_blur_" plus a 13-digit millisecond count is
        // 24 characters, which fits under the limit of 25.
        input.setText("shape_blur_" + System.currentTimeMillis());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        builder.setView(input);
        // The negative button, labelled OK, performs the save. The positive button, labelled
        // cancel, only closes the dialog.
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The name is trimmed, so an input of only spaces counts as empty and triggers the
                // invalid-name toast.
                final String name = input.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(ShapeBlurActivity.this, R.string.error_invalid_name, Toast.LENGTH_SHORT).show();
                } else {
                    // Rendering and file writing run on a new thread. The progress dialog and the
                    // toasts are posted back to the UI thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.show();
                                }
                            });
                            final String filePath = AppUtils.getFilePath(name);
                            // The bitmap matches the view's current on-screen size, so the saved
                            // image is what the view draws at that size.
                            Bitmap b = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(b);
                            try {
                                mView.draw(c);
                                FileOutputStream out = new FileOutputStream(filePath);
                                // PNG is lossless, so the quality value of 100 has no effect. A
                                // false return is turned into an IOException so that it follows
                                // the same failure path.
                                boolean saved = b.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                if (!saved) {
                                    throw new IOException(filePath);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ShapeBlurActivity.this, getString(R.string.save_to) + filePath, Toast.LENGTH_SHORT).show();
                                    }
                                });

                                // ShowResultImageActivity reads this string extra to load and
                                // share the file.
                                Intent intent = new Intent(ShapeBlurActivity.this, ShowResultImageActivity.class);
                                intent.putExtra("path", filePath);
                                startActivity(intent);
                            } catch (IOException | NullPointerException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ShapeBlurActivity.this, R.string.error_save_image, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                e.printStackTrace();
                            } finally {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDialog.dismiss();
                                    }
                                });
                                b.recycle();
                            }
                        }
                    });
                    thread.start();
                }
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        AlertDialogUtils.showAlertDialog(
                this,
                "",
                getString(R.string.ask_back),
                getString(R.string.ask_back_yes),
                getString(R.string.ask_back_cancel), true, new Idelegate() {
                    @Override
                    public void callBack(Object value, int where) {
                        // Only a callback value of "ok" closes the screen and then calls
                        // showAdsFullWhenBackPressed. Any other value leaves the user on the
                        // screen.
                        switch (String.valueOf(value)) {
                            case "ok":
                                finish();
                                showAdsFullWhenBackPressed();
                                break;
                        }
                    }
                });

    }
}
