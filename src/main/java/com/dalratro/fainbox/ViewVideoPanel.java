/*
 * Implements IPanel with no behaviour: the constructor keeps none of its arguments, the lifecycle,
 * guide and group calls do nothing, every flag getter returns false, and every view getter returns
 * null.
 */
package com.dalratro.fainbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class ViewVideoPanel implements IPanel {
    public ViewVideoPanel(Context context, ContentManager contentManager, IPlayer iPlayer, LayoutInflater inflater, ViewGroup container){

    }

    @Override
    public void start() {

    }

    @Override
    public boolean onKeyUp(int keyCode) {
        // False tells the caller the key was not consumed.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // ActivityPlayerO finishes only when this returns true, so with this panel the back key
        // never closes the player.
        return false;
    }

    @Override
    public void terminate() {

    }

    @Override
    public void setupEPG(String streamID, ArrayList<TypeEPG> listEPG) {

    }

    @Override
    public void showGroups() {

    }

    @Override
    public View getContainer() {
        return null;
    }

    @Override
    public ImageView getScreenSaver() {
        // ActivityPlayerO passes this value to contentManager.addHttpImage as the screen-saver
        // target in onCreate.
        return null;
    }

    @Override
    public ProgressBar getProgressBar() {
        return null;
    }

    @Override
    public boolean getCodePassed() {
        return false;
    }

    @Override
    public void setCodePassed(boolean codePassed) {

    }

    @Override
    public boolean getIsDebug() {
        return false;
    }

    @Override
    public void setIsDebug(boolean isDebug) {

    }
}
