/*
 * Hosts the image editor: it decodes the picked image, scaled with 600 and 600 as the target size,
 * hands it to a DoubleLayerView, and drives that view from a horizontal strip of seven tools. Taps
 * on the strip arrive in onClick, which either switches the active drawing tool or runs undo,
 * reset or save. Switching a tool swaps the settings panel under the strip, rebinds the shared
 * seek bar fields to the new panel and pushes the stored sizes and levels back into the view.
 * Saving renders the view into a bitmap on a worker thread, writes it as PNG and opens the result
 * screen.
 */
package com.velvatia.blurimage.views.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.velvatia.blurimage.R;
import com.velvatia.blurimage.adapters.ToolAdapter;
import com.velvatia.blurimage.ads.MyBaseActivityWithAds;
import com.velvatia.blurimage.colorpicker.ColorPickerDialog;
import com.velvatia.blurimage.listenners.OnItemToolClickListener;
import com.velvatia.blurimage.models.Tool;
import com.velvatia.blurimage.utils.AlertDialogUtils;
import com.velvatia.blurimage.utils.AppUtils;
import com.velvatia.blurimage.utils.BitmapUtils;
import com.velvatia.blurimage.utils.Idelegate;
import com.velvatia.blurimage.views.ProgressDialog;
import com.velvatia.blurimage.views.widgets.DoubleLayerView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BlurActivity extends MyBaseActivityWithAds implements OnItemToolClickListener {
    private static final String TAG = BlurActivity.class.getSimpleName();

    /**
     * Created once at the end of onCreate; the save worker thread shows and dismisses it through
     * runOnUiThread.
     */
    private ProgressDialog mDialog;

    private DoubleLayerView mView;
    private ToolAdapter mAdapter;
    private LinearLayout mLlToolSetting;

    private ArrayList<Tool> tools;

    private RecyclerView mRcvTool;
    private LinearLayout.LayoutParams mParams;
    /**
     * The settings panel now inside mLlToolSetting, kept so the next switch can remove it before
     * adding another.
     */
    private View mSettingPanel = null;
    /**
     * Index of the tool whose panel is shown, 0 to 3, or -1 until init sets it to 0. setTool
     * compares against it so tapping the same tool again does not rebuild the panel.
     */
    private int currentIndex = -1;
    /**
     * Indexed by tool position 0 to 3, so this order must match the first four entries added to
     * tools in onCreate; blur and mosaic share one panel layout.
     */
    int[] layout = new int[]{
            R.layout.effect_setting,//blur
            R.layout.effect_setting,//mosaic
            R.layout.pencil_setting,//pencil
            R.layout.erase_setting // erase
    };

    /**
     * Only present while the pencil panel is shown.
     */
    ImageView mBtnChooseColor;
    /**
     * Kept outside the panels so the last picked brush colour survives switching tools and seeds
     * the next colour picker.
     */
    private int mCurrentColor;
    /**
     * mSbLevel and mSbSize are rebound to the controls of whichever panel is shown, so they always
     * point at the current panel's views.
     */
    SeekBar mSbLevel;
    SeekBar mSbSize;

    private Bitmap mSrcBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blur);
        mView = (DoubleLayerView) findViewById(R.id.my_view);

        //get bitmap from intent
        Uri uri = getIntent().getParcelableExtra("path");
        // Only the path part of the Uri from the "path" extra is passed on, through
        // AppUtils.getRealPath, to the decoder.
        String path = uri.getPath();
        //scale bitmap
        mSrcBitmap = BitmapUtils.decodeScaleBitmapFromPath(AppUtils.getRealPath(this, path), 600, 600);

        mView.setSrcBitmap(mSrcBitmap);
        // A failed decode shows an error dialog whose OK button closes the activity; onCreate
        // keeps running meanwhile, so the tool strip is still built behind the dialog.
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

        mLlToolSetting = (LinearLayout) findViewById(R.id.ll_tool_setting);
        mRcvTool = (RecyclerView) findViewById(R.id.rcv_tool);
        mRcvTool.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // The order here is the contract for onClick positions 0 to 6, and the first four also
        // index the layout array.
        tools = new ArrayList<>();
        tools.add(new Tool(getString(R.string.blur), R.drawable.ic_blur));
        tools.add(new Tool(getString(R.string.mosaic), R.drawable.ic_mosaic));
        tools.add(new Tool(getString(R.string.pencil), R.drawable.ic_pencil));
        tools.add(new Tool(getString(R.string.erase), R.drawable.ic_erase));
        tools.add(new Tool(getString(R.string.undo), R.drawable.ic_undo));
        tools.add(new Tool(getString(R.string.reset), R.drawable.ic_reset));
        tools.add(new Tool(getString(R.string.save), R.drawable.ic_save));

        mAdapter = new ToolAdapter(this, tools);
        mAdapter.setOnItemToolClickListener(this);
        mRcvTool.setAdapter(mAdapter);
        // Shared by every inflated panel so each one fills the settings container.
        mParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mCurrentColor = getResources().getColor(R.color.color_paint);
        // Must run after mAdapter and mParams exist, since it selects in the adapter and adds a
        // panel with these params.
        init();

        mDialog = new ProgressDialog(this, getString(R.string.saving));
    }

    /**
     * Sets the starting state: blur selected and its panel shown. Setting currentIndex to 0 means
     * a first tap on blur only re-applies the effect and does not rebuild the panel.
     */
    private void init() {
        mAdapter.setSelected(0);
        currentIndex = 0;
        if (mSettingPanel != null) {
            mLlToolSetting.removeView(mSettingPanel);
        }
        // Inflated with no parent, so the panel root's own layout params are dropped and mParams
        // is applied by addView instead.
        View view = LayoutInflater.from(this).inflate(layout[0], null);
        mLlToolSetting.addView(view, mParams);
        mSettingPanel = view;

        mSbSize = (SeekBar) view.findViewById(R.id.sb_size);
        mSbLevel = (SeekBar) view.findViewById(R.id.sb_level);

        // Size bar progress 0 to 30 maps to size 10 to 40 by adding 10; for example progress 12
        // gives size 22. It starts at the view's current size.
        mSbSize.setMax(30);
        mSbSize.setProgress(mView.getBlurSize() - 10);
        mSbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The view is updated once, when the finger lifts, not on every progress change
                // during a drag.
                mView.setBlurSize(seekBar.getProgress() + 10);
            }
        });

        // Level bar progress 0 to 20 maps to level 5 to 25; it starts at the view's current level
        // minus 5, so level 10 shows as progress 5.
        mSbLevel.setMax(20);
        int blurLevel = mView.getBlurLevel();
        mSbLevel.setProgress(blurLevel - 5);
        mSbLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mView.setBlurLevel(seekBar.getProgress() + 5);
            }
        });
    }

    @Override

    public void onClick(int position) {
        switch (position) {
            case 0:
                addBlur();
                break;
            case 1:
                addMosaic();
                break;
            case 2:
                addPencil();
                break;
            case 3:
                erase();
                break;
            case 4:
                undo();
                break;
            case 5:
                reset();
                break;
            case 6:
                save();
                break;
            default:
                break;
        }
    }

    private void addBlur() {
        // Applies the effect at the view's current level before showing the blur panel.
        mView.addBlur(mView.getBlurLevel());
        setTool(0);
    }

    private void addMosaic() {
        mView.addMosaic(mView.getMosaicLevel());
        setTool(1);
    }

    private void addPencil() {
        mView.addPencil();
        setTool(2);
    }

    private void erase() {
        mView.erase();
        setTool(3);
    }

    /**
     * Does not touch the panel or selection, so the current tool stays active.
     */
    private void undo() {
        mView.undo();
    }

    /**
     * Clears edits only after the user confirms; Cancel just closes the dialog.
     */
    private void reset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm).setMessage(R.string.mss_reset);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mView.reset();
            }
        });
        builder.show();
    }

    /**
     * Asks for a file name, then renders and writes the image in the background. The dialog is not
     * cancelable by back or outside touch, so it closes only through its two buttons.
     */
    private void save() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.title_save_file);

        final EditText input = new EditText(this);
        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // Input is dropped when any of its characters is in the forbidden list, so a
                // space, slash, quote, colon and the like, typed or pasted, is rejected with an
                // error on the field. Returning an empty string discards the input; returning null
                // keeps it unchanged and clears the error.
                for (int i = start; i < end; i++) {
                    if (" |\\?*<\":>+[]/'".indexOf(source.charAt(i)) >= 0) {
                        input.setError("The file name could not  contain the  char |\\?*<\":>+[]/'");
                        return "";
                    }
                }
                input.setError(null);
                return null;
            }
        };

        InputFilter[] filterArray = new InputFilter[2];
        // Filters run in array order, so the 25 character cap applies before the character check.
        filterArray[0] = new InputFilter.LengthFilter(25);
        filterArray[1] = filter;

        input.setFilters(filterArray);
        input.setText("blur_" + System.currentTimeMillis());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        builder.setView(input);
        // The negative button carries the OK label and starts the save; the positive button
        // carries the Cancel label.
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                final String name = input.getText().toString().trim();
                // A name that is empty after trimming shows a toast and nothing is written.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(BlurActivity.this, R.string.error_invalid_name,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Rendering and writing run on a new thread, so every UI touch inside it,
                    // including the progress dialog and toasts, is posted back with runOnUiThread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.show();
                                }
                            });
                            // Turns the bare name into the full output path used both for writing
                            // and for the result screen.
                            final String filePath = AppUtils.getFilePath(name);

                            mView.onSave();
                            // Sized to the view's on-screen width and height, so the saved
                            // resolution follows the layout rather than the decoded source bitmap.
                            Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            try {
                                mView.draw(canvas);
                                // PNG is lossless, so the quality value of 100 has no effect on
                                // the output.
                                FileOutputStream out = new FileOutputStream(filePath);
                                boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                if (!saved) {
                                    throw new IOException(filePath);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(BlurActivity.this, getString(R.string.save_to) + filePath, Toast.LENGTH_SHORT).show();
                                    }
                                });

                                // Hands the saved file path to the result screen as a plain String
                                // extra named "path".
                                Intent intent = new Intent(BlurActivity.this, ShowResultImageActivity.class);
                                intent.putExtra("path", filePath);
                                startActivity(intent);
                            } catch (IOException | NullPointerException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(BlurActivity.this, R.string.error_save_image, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                e.printStackTrace();
                            } finally {
                                // Runs on success and failure alike, so the progress dialog is
                                // always dismissed and the bitmap recycled once compress has
                                // finished or thrown.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDialog.dismiss();
                                    }
                                });

                                bitmap.recycle();
                            }
                        }
                    });
                    thread.start();
                }
            }
        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving; only a callback value whose string form is "ok" finishes the
        // activity and then shows the full-screen ad.
        AlertDialogUtils.showAlertDialog(this,
                "",
                getString(R.string.ask_back),
                getString(R.string.ask_back_yes),
                getString(R.string.ask_back_cancel),
                true,
                new Idelegate() {
                    @Override
                    public void callBack(Object value, int id) {
                        if (String.valueOf(value).equals("ok")) {
                            finish();
                            showAdsFullWhenBackPressed();
                        }
                    }
                });
    }

    /**
     * Marks the tool selected and, only when it differs from the shown one, swaps in its panel and
     * rebinds the controls. Callers here pass only 0 to 3, which keeps the layout array lookup in
     * range.
     */
    private void setTool(int index) {
        if (index <= 3) {
            mAdapter.setSelected(index);
        }
        if (currentIndex != index) {
            currentIndex = index;
            if (mSettingPanel != null) {
                mLlToolSetting.removeView(mSettingPanel);
            }
            View view = LayoutInflater.from(this).inflate(layout[index], null);
            mLlToolSetting.addView(view, mParams);
            mSettingPanel = view;
            // Panels differ in controls: blur and mosaic have size and level bars, pencil has a
            // size bar and colour button, erase only a size bar.
            switch (index) {
                case 0://blur
                    mSbSize = (SeekBar) view.findViewById(R.id.sb_size);
                    mSbLevel = (SeekBar) view.findViewById(R.id.sb_level);
                    setEffect(0);
                    break;
                case 1://mosaic
                    mSbSize = (SeekBar) view.findViewById(R.id.sb_size);
                    mSbLevel = (SeekBar) view.findViewById(R.id.sb_level);
                    setEffect(1);
                    break;
                case 2://pencil
                    mSbSize = (SeekBar) view.findViewById(R.id.sb_size);
                    mBtnChooseColor = (ImageView) view.findViewById(R.id.btn_pick_color);
                    setBrush();
                    break;
                case 3://erase
                    mSbSize = (SeekBar) view.findViewById(R.id.sb_size);
                    setErase();
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Mode 0 means blur, anything else mosaic; both listeners capture mode so one panel layout can
     * drive either effect. Each value read from the view is shown on its bar and sent back to the
     * view.
     */
    private void setEffect(final int mode) {
        mSbSize.setMax(30);
        if (mode == 0) {
            int blurSize = mView.getBlurSize();
            // Uses the same size mapping as init; for example a blur size of 25 shows as progress
            // 15.
            mSbSize.setProgress(blurSize - 10);
            mView.setBlurSize(blurSize);
        } else {
            int mosaicSize = mView.getMosaicSize();
            mSbSize.setProgress(mosaicSize - 10);
            mView.setMosaicSize(mosaicSize);
        }

        mSbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mode == 0) {
                    mView.setBlurSize(seekBar.getProgress() + 10);
                } else {
                    mView.setMosaicSize(seekBar.getProgress() + 10);
                }
            }
        });

        // Level uses the offset of 5 rather than 10, so a mosaic level of 12 shows as progress 7.
        mSbLevel.setMax(20);
        if (mode == 0) {
            int blurLevel = mView.getBlurLevel();
            mSbLevel.setProgress(blurLevel - 5);
            mView.setBlurLevel(blurLevel);
        } else {
            int mosaicLevel = mView.getMosaicLevel();
            mSbLevel.setProgress(mosaicLevel - 5);
            mView.setMosaicLevel(mosaicLevel);
        }
        mSbLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mode == 0) {
                    mView.setBlurLevel(seekBar.getProgress() + 5);

                } else {
                    mView.setMosaicLevel(seekBar.getProgress() + 5);
                }
            }
        });
    }

    /**
     * Uses the same size mapping, progress plus 10. The colour button background is tinted with
     * the current colour through an SRC_ATOP colour filter, and that colour is also sent to the
     * view as the brush colour.
     */
    private void setBrush() {
        mSbSize.setMax(30);
        int brushSize = mView.getBrushSize();
        mSbSize.setProgress(brushSize - 10);
        mView.setBrushSize(brushSize);
        mSbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mView.setBrushSize(seekBar.getProgress() + 10);
            }
        });

        mBtnChooseColor.getBackground().setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_ATOP);
        mView.setBrushColor(mCurrentColor);
        mBtnChooseColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current colour; a pick updates the stored colour, the
                // button tint and the view's brush together.
                ColorPickerDialog colorPickerDialog = new ColorPickerDialog(BlurActivity.this,
                        mCurrentColor, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        mCurrentColor = color;
                        mBtnChooseColor.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        mView.setBrushColor(color);
                    }
                });
                colorPickerDialog.show();
            }
        });
    }

    /**
     * Only the size bar exists here, with the same progress plus 10 mapping as the other tools.
     */
    private void setErase() {
        mSbSize.setMax(30);
        int eraseSize = mView.getEraseSize();
        mSbSize.setProgress(eraseSize - 10);
        mView.setEraseSize(eraseSize);
        mSbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mView.setEraseSize(seekBar.getProgress() + 10);
            }
        });
    }

}
