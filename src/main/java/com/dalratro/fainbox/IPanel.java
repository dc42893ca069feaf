/*
 * Declares the contract for a screen panel: start and terminate, back and key handling, EPG setup
 * per id, a debug flag, a code-passed flag, and access to its container, screen saver and progress
 * bar.
 */
package com.dalratro.fainbox;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;

public interface IPanel {
    void setupEPG( String sid,  ArrayList<TypeEPG> listEPG);
    boolean getIsDebug();
    void setIsDebug(boolean debug) ;
    void start();
    void terminate();
    View getContainer();
    boolean getCodePassed();
    void setCodePassed(boolean passed);
    void showGroups();
    boolean onBackPressed();
    boolean onKeyUp(int keyCode);
    ImageView getScreenSaver();
    ProgressBar getProgressBar();
}
