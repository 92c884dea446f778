/*
 * Keeps a base bitmap and the committed drawing commands in order. commitCommand runs a command on
 * the canvas and records it. undoLast drops the newest command, clears the canvas, draws the base
 * and runs every remaining command again. Until reset(Bitmap) is called the base is null, and an
 * undo then leaves only the replayed commands on a cleared canvas.
 */
package com.velvatia.blurimage.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo history of path drawings: undo redraws the base bitmap and replays the commands that are
 * left.
 */
public class CommandManager {

    private final List<Command> mCommands = new ArrayList<>();
    private Bitmap mBaseBitmap;

    public void reset(Bitmap baseBitmap) {
        mBaseBitmap = baseBitmap;
        mCommands.clear();
    }

    /**
     * Keeps the base bitmap, so later undos still start from it.
     */
    public void reset() {
        mCommands.clear();
    }

    public void commitCommand(Command command, Canvas canvas) {
        command.setCanvas(canvas);
        command.run();
        mCommands.add(command);
    }

    public void undoLast(Canvas canvas) {
        if (mCommands.isEmpty()) {
            return;
        }
        mCommands.remove(mCommands.size() - 1);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (mBaseBitmap != null) {
            canvas.drawBitmap(mBaseBitmap, 0, 0, null);
        }
        for (Command command : mCommands) {
            command.setCanvas(canvas);
            command.run();
        }
    }
}
