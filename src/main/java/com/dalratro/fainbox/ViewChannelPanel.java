/*
 * Drives a TV-style live channel panel: the constructor merges every normal and adult channel
 * group into a combined list at group index 0, restores the saved channel and tunes it through
 * IPlayer. Remote keys from onKeyUp change channels, collect typed channel numbers, cycle groups
 * and open overlays, while rTimeCheck, started by start() and stopped by terminate(), ticks every
 * 100 ms to hide idle overlays, commit typed numbers and show the screensaver. setupChannel is the
 * single place that decides between playing, a paid-content dialog or the parent-code prompt.
 * setupEPG fills the program guide only when its id matches the channel currently tuned.
 * currentChannel, previousChannel and button tags are all indexes into the combined list at group
 * index 0.
 */
package com.dalratro.fainbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ViewChannelPanel implements IPanel {
    // Interface
    private IPlayer listener;
    // Class
    private Context context;
    private ContentManager contentManager;
    private LayoutInflater inflater;
    // Shared
    private int timeCount;
    private int errorCode;
    /**
     * Time of the last key or automatic action; rTimeCheck measures every idle timeout from it.
     */
    private Date lastInput;
    private boolean isActive;
    private boolean isDebug;
    /**
     * Chooses which screensaver delay applies: savingTime1 until the first screensaver is
     * dismissed by a key, savingTime2 after that.
     */
    private boolean isFirstSaving;
    /**
     * Whether the parent code has been accepted; setupChannel clears it whenever a non-adult
     * channel starts playing.
     */
    private boolean isCodePassed;
    /**
     * Index into listGroups.get(0).listStreams, not a channel number; the constructor briefly
     * holds the stored number here until it is mapped to an index.
     */
    private int currentChannel;
    /**
     * Channel to return to when the parent-code prompt is declined with the No button.
     */
    private int previousChannel;
    private int currentGroup;
    /**
     * Digits typed so far, 0 meaning nothing typed; committed by Enter or after 3 idle seconds.
     */
    private int inputNumber;

    private FrameLayout flFrame;
    private LinearLayout llFunction;
    private Button btnFunctionGroup;
    private LinearLayout llGroup;
    private TextView tvGroupName;
    private LinearLayout llListChannels;
    private FrameLayout flEPG;
    private LinearLayout llListEPG;
    private LinearLayout llChannelInfo;
    private TextView tvChannelName;
    private TextView tvNowProgram;
    private TextView tvNextProgram;
    private TextView tvNumber;
    private LinearLayout llParentCode;
    private EditText etCodeInput;
    private ImageView ivScreensaver;
    private ViewClock viewClock;

    /**
     * Group 0 is the combined list of all channels sorted by number; the rest are the content
     * manager's normal groups followed by its adult groups.
     */
    private ArrayList<TypeGroup> listGroups;
    /**
     * Rolling buffer of the last 11 key codes, the same length as secretCommand, used only for the
     * MENU check.
     */
    private ArrayList<Integer> listInput;
    private int[] secretCommand;

    /**
     * Inflating with container as root attaches the panel to it; all channel state is built here,
     * and the first channel is tuned here when any groups exist.
     */
    public ViewChannelPanel(Context context, ContentManager contentManager, IPlayer listener, LayoutInflater inflater, ViewGroup container, boolean isCodePassed) {
        this.context = context;
        this.contentManager = contentManager;
        this.listener = listener;
        this.inflater = inflater;
        this.isCodePassed = isCodePassed;

        View content = inflater.inflate(R.layout.view_channel_panel, container);

        flFrame = content.findViewById(R.id.channel_frame);

        llFunction = content.findViewById(R.id.channel_function);
        btnFunctionGroup = content.findViewById(R.id.channel_function_group);
        Button btnFunctionEPG = content.findViewById(R.id.channel_function_epg);
        Button btnFunctionRecon = content.findViewById(R.id.channel_function_reconnect);

        llGroup = content.findViewById(R.id.channel_group);
        tvGroupName = content.findViewById(R.id.channel_group_name);
        llListChannels = content.findViewById(R.id.channel_list_channel);

        flEPG = content.findViewById(R.id.channel_EPG);
        llListEPG = content.findViewById(R.id.channel_list_EPG);

        llChannelInfo = content.findViewById(R.id.channel_info_content);
        tvChannelName = content.findViewById(R.id.channel_info_name);
        tvNowProgram = content.findViewById(R.id.channel_now_program);
        tvNextProgram = content.findViewById(R.id.channel_next_program);
        FrameLayout flActionbarClock = content.findViewById(R.id.channel_info_clock);
        tvNumber = content.findViewById(R.id.channel_number);

        llParentCode = content.findViewById(R.id.channel_code);
        etCodeInput = content.findViewById(R.id.channel_code_input);
        Button btnCodeYes = content.findViewById(R.id.channel_code_yes);
        Button btnCodeNo = content.findViewById(R.id.channel_code_no);

        ivScreensaver = content.findViewById(R.id.channel_screensaver);
        viewClock = new ViewClock(inflater, flActionbarClock);

        // Opening the group list starts on the combined group, whose rows are in the same order as
        // the combined list, so child currentChannel is the current channel's row and gets focus
        // after setupGroup has focused the first row.
        btnFunctionGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llFunction.setVisibility(View.GONE);
                currentGroup = 0;
                setupGroup();
                llListChannels.getChildAt(currentChannel).requestFocus();
                llGroup.setVisibility(View.VISIBLE);
            }
        });

        btnFunctionEPG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llFunction.setVisibility(View.GONE);
                flEPG.setVisibility(View.VISIBLE);
            }
        });

        // Reconnect simply re-runs setupChannel on the same index, which sets up the stream again.
        btnFunctionRecon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llFunction.setVisibility(View.GONE);
                setupChannel(currentChannel);
            }
        });

        // Compares the typed text with the stored parentCode preference and clears the field in
        // either case so a wrong code is not left visible.
        btnCodeYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = etCodeInput.getText().toString();
                etCodeInput.setText("");

                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
                String parentCode = preference.getString("parentCode", "1234");
                // isCodePassed must be set before setupChannel, otherwise setupChannel would show
                // the prompt again instead of playing the adult channel.
                if (parentCode.equals(input)) {
                    ViewChannelPanel.this.isCodePassed = true;
                    setupChannel(currentChannel);
                    llParentCode.setVisibility(View.GONE);
                } else
                    Toast.makeText(context, context.getText(R.string.input_parent_code_wrong), Toast.LENGTH_SHORT).show();
            }
        });

        // Declining the code returns to the channel that was playing before the adult channel was
        // chosen.
        btnCodeNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentChannel = previousChannel;
                setupChannel(currentChannel);

                etCodeInput.setText("");
                llParentCode.setVisibility(View.GONE);
            }
        });

        lastInput = new Date();
        // The preference holds a channel number; it is turned into an index below via
        // searchChannelByNumber, falling back to index 0 when that number no longer exists.
        currentChannel = PreferenceManager.getDefaultSharedPreferences(context).getInt("channel", 0);

        listGroups = new ArrayList<>();
        listGroups.addAll(contentManager.getListChannelGroups());
        listGroups.addAll(contentManager.getListAdultChannelGroups());
        // With no groups nothing is tuned and listGroups stays empty, which onKeyUp and terminate
        // check before touching group 0.
        if (listGroups.size() > 0) {
            TypeGroup allChannels = new TypeGroup();
            allChannels.name = context.getString(R.string.channel_all);
            allChannels.listStreams = new ArrayList<>();
            for (TypeGroup group : listGroups) {
                if (group.listStreams != null)
                    allChannels.listStreams.addAll(group.listStreams);
            }
            // Orders the combined list by ascending channel number, e.g. 3, 1, 2 becomes 1, 2, 3,
            // so up and down step through channels in number order.
            Collections.sort(allChannels.listStreams, new Comparator<TypeStream>() {
                @Override
                public int compare(TypeStream typeStream, TypeStream t1) {
                    return typeStream.number - t1.number;
                }
            });
            // Inserting at index 0 makes the combined list the group every index field refers to.
            listGroups.add(0, allChannels);
            currentChannel = searchChannelByNumber(currentChannel);
            if (currentChannel == -1) currentChannel = 0;
            setupChannel(currentChannel);
        }

        listInput = new ArrayList<>();
        // Key sequence that, when matched by the last keys ending with MENU, turns on debug mode.
        secretCommand = new int[]{
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_MENU
        };
    }

    /**
     * Resets the screensaver choice to the first delay and starts the tick loop immediately;
     * rTimeCheck reposts itself while isActive stays true.
     */
    @Override
    public void start() {
        viewClock.startTick();
        isActive = true;
        isFirstSaving = true;
        rTimeCheck.run();
    }

    /**
     * Clearing isActive lets the pending tick run once more without reposting, which ends the
     * loop.
     */
    @Override
    public void terminate() {
        viewClock.stopTick();
        isActive = false;

        // Without channels there is no current channel to remember.
        if (listGroups.isEmpty())
            return;
        // Saves the channel number rather than the index, so the selection survives a reordered
        // list; lastChannel is only updated for channels that are not adult-only.
        TypeStream channel = listGroups.get(0).listStreams.get(currentChannel);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("channel", channel.number);
        if (!channel.isAdultOnly)
            editor.putInt("lastChannel", channel.number);
        editor.apply();
    }

    /**
     * Returns true when the key was handled here and false to let the caller process it.
     */
    @Override
    public boolean onKeyUp(int keyCode) {
        // Any key counts as activity and restarts every idle timer in rTimeCheck.
        lastInput = new Date();

        // While the screensaver shows, a key only dismisses it and resumes playback, and later
        // screensavers use the second delay.
        if (ivScreensaver.getVisibility() == View.VISIBLE) {
            ivScreensaver.setVisibility(View.GONE);
            listener.play();
            isFirstSaving = false;
            Log.d("BoxFain", "Channel: 關閉節流畫面");
        } else if (llParentCode.getVisibility() == View.GONE && !listGroups.isEmpty()) {
            // Without channels the keys have nothing to act on.
            listInput.add(keyCode);
            // Keeps only the latest 11 keys, e.g. the 12th key pushes out the first.
            if (listInput.size() > 11) listInput.remove(0);

            switch (keyCode) {
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_0:
                    if (tvNumber.getVisibility() == View.GONE)
                        tvNumber.setVisibility(View.VISIBLE);
                    if (llFunction.getVisibility() == View.VISIBLE)
                        llFunction.setVisibility(View.GONE);
                    if (llGroup.getVisibility() == View.VISIBLE)
                        llGroup.setVisibility(View.GONE);
                    if (flEPG.getVisibility() == View.VISIBLE)
                        flEPG.setVisibility(View.GONE);
                    // Accepts at most four digits: below 1000 another digit is appended. The digit
                    // is the key code offset from KEYCODE_1 plus one, so KEYCODE_0 gives 0 and
                    // KEYCODE_5 gives 5; with 12 typed, pressing 3 gives 123.
                    if (inputNumber < 1000) {
                        inputNumber = inputNumber * 10 + (keyCode - KeyEvent.KEYCODE_1 + 1);
                        tvNumber.setText(String.format(Locale.getDefault(), "%d", inputNumber));
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (llGroup.getVisibility() == View.GONE && flEPG.getVisibility() == View.GONE && llFunction.getVisibility() == View.GONE) {
                        // Up and down only zap when no overlay is open, and wrap around the
                        // combined list: up from the last index goes to 0, down from 0 goes to the
                        // last index.
                        previousChannel = currentChannel;
                        currentChannel++;
                        if (currentChannel >= listGroups.get(0).listStreams.size()) currentChannel = 0;
                        setupChannel(currentChannel);
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (llGroup.getVisibility() == View.GONE && flEPG.getVisibility() == View.GONE && llFunction.getVisibility() == View.GONE) {
                        previousChannel = currentChannel;
                        currentChannel--;
                        if (currentChannel < 0) currentChannel = listGroups.get(0).listStreams.size() - 1;
                        setupChannel(currentChannel);
                    }
                    return true;

                // Left and right cycle groups only while the group list is shown; otherwise false
                // lets normal focus movement happen.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (llGroup.getVisibility() == View.VISIBLE) {
                        if (currentGroup == 0) currentGroup = listGroups.size() - 1;
                        else currentGroup--;
                        setupGroup();
                        return true;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (llGroup.getVisibility() == View.VISIBLE) {
                        // Wraps forward, e.g. with 5 groups index 4 becomes 0; left from 0 goes to
                        // 4.
                        currentGroup = (currentGroup + 1) % listGroups.size();
                        setupGroup();
                        return true;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // A pending number is committed first; only with nothing typed and no overlay
                    // open does Enter open the info bar and function menu.
                    if (inputNumber != 0)
                        channelSelected();
                    else if (llFunction.getVisibility() == View.GONE && llGroup.getVisibility() == View.GONE && flEPG.getVisibility() == View.GONE){
                        llChannelInfo.setVisibility(View.VISIBLE);
                        llFunction.setVisibility(View.VISIBLE);
                        btnFunctionGroup.requestFocus();
                    }
                    return true;

                case KeyEvent.KEYCODE_DEL:
                    // Removes the last digit, e.g. 123 becomes 12 and 1 becomes 0, which clears
                    // the text; with nothing typed the key is left to the caller.
                    if (inputNumber != 0) {
                        inputNumber /= 10;
                        if (inputNumber != 0)
                            tvNumber.setText(String.format(Locale.getDefault(), "%d", inputNumber));
                        else
                            tvNumber.setText("");
                        return true;
                    }
                    return false;

                case KeyEvent.KEYCODE_MENU:
                    if (!isDebug) {
                        boolean isPassed = true;
                        // Compares each buffered key with the command at the same position; any
                        // mismatch leaves debug mode off. MENU is still passed on by returning
                        // false.
                        for (int i = 0; i < listInput.size(); i++) {
                            if (listInput.get(i) != secretCommand[i])
                                isPassed = false;
                        }
                        if (isPassed) {
                            isDebug = true;
                            Toast.makeText(context, "開啟測試模式", Toast.LENGTH_LONG).show();
                            Log.d("BoxFain", "開啟測試模式");
                        }
                    }
                    return false;

                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Closes every open overlay and returns false; returns true only when none was open.
     */
    @Override
    public boolean onBackPressed() {
        if (llFunction.getVisibility() == View.VISIBLE || llGroup.getVisibility() == View.VISIBLE || flEPG.getVisibility() == View.VISIBLE || llChannelInfo.getVisibility() == View.VISIBLE) {
            llFunction.setVisibility(View.GONE);
            llGroup.setVisibility(View.GONE);
            flEPG.setVisibility(View.GONE);
            llChannelInfo.setVisibility(View.GONE);
            return false;
        }
        return true;
    }

    /**
     * Ignores guide data whose id is not the current channel's, so a reply for a channel already
     * left cannot overwrite the guide.
     */
    @Override
    public void setupEPG(String id, ArrayList<TypeEPG> listEPG) {
        TypeStream stream = listGroups.get(0).listStreams.get(currentChannel);
        if (stream.id.equals(id)) {
            llListEPG.removeAllViews();
            // An empty guide gets one placeholder entry added to the passed list, starting and
            // ending at server time, so the list and the now-playing text show the no-guide
            // message.
            if (listEPG.size() == 0) {
                TypeEPG temp = new TypeEPG();
                temp.startTime = contentManager.getServerTime();
                temp.endTime = contentManager.getServerTime();
                temp.name = context.getString(R.string.channel_no_epg);
                listEPG.add(temp);
            }

            int index = 0;
            for (int i = 0; i < listEPG.size(); i++) {
                TypeEPG epg = listEPG.get(i);
                View vEPG = inflater.inflate(R.layout.list_item_channel, llListEPG, false);

                Button btnEPG = vEPG.findViewById(R.id.list_item_channel_button);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                String format = "  %s － %s";
                btnEPG.setText(String.format(format, sdf.format(epg.startTime), epg.name));
                btnEPG.setOnFocusChangeListener(onButtonFocusChange);

                Date currentTime = contentManager.getServerTime();
                llListEPG.addView(vEPG);

                // Focuses the program running at server time; if several match, the last one wins,
                // and with no match index stays 0 for the now-playing text.
                if (epg.startTime.before(currentTime) && epg.endTime.after(currentTime)) {
                    index = i;
                    vEPG.requestFocus();
                }

                // Insert a date header when the next program starts on another day
                if (i + 1 < listEPG.size()) {
                    TypeEPG epgNext = listEPG.get(i + 1);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(epg.startTime);
                    Calendar calendarNext = Calendar.getInstance();
                    calendarNext.setTime(epgNext.startTime);
                    // Only the day of month is compared; a header row with the next program's date
                    // is added between items, so guide rows and listEPG indexes differ.
                    if (calendar.get(Calendar.DAY_OF_MONTH) != calendarNext.get(Calendar.DAY_OF_MONTH)) {
                        View vDate = inflater.inflate(R.layout.list_item_channel, llListEPG, false);

                        Button btnDate = vDate.findViewById(R.id.list_item_channel_button);
                        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                        btnDate.setText(sdfDate.format(epgNext.startTime));
                        btnDate.setOnFocusChangeListener(onButtonFocusChange);

                        llListEPG.addView(vDate);
                    }
                }
            }

            CommonMethod.addCircleFocus(llListEPG);
            // index refers to listEPG, not to the rows, so date headers do not shift the now and
            // next texts; the next text is only set when a later entry exists.
            tvNowProgram.setText(listEPG.get(index).name);
            if (index + 1 < listEPG.size())
                tvNextProgram.setText(listEPG.get(index + 1).name);
        }
    }

    /**
     * Opens the combined group with the current channel focused and restarts the idle timer so the
     * list is not hidden at once.
     */
    @Override
    public void showGroups() {
        lastInput = new Date();
        llChannelInfo.setVisibility(View.VISIBLE);
        currentGroup = 0;
        setupGroup();
        llListChannels.getChildAt(currentChannel).requestFocus();
        llGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public View getContainer() {
        return flFrame;
    }

    @Override
    public ImageView getScreenSaver() {
        return ivScreensaver;
    }

    @Override
    public ProgressBar getProgressBar() {
        return null;
    }

    @Override
    public boolean getCodePassed() {
        return isCodePassed;
    }

    @Override
    public void setCodePassed(boolean value) {
        this.isCodePassed = value;
    }

    @Override
    public boolean getIsDebug() {
        return isDebug;
    }

    @Override
    public void setIsDebug(boolean value) {
        isDebug = value;
    }

    /**
     * Shared by guide, date and channel buttons; swaps the text color between two colors as focus
     * moves.
     */
    private View.OnFocusChangeListener onButtonFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Button btn = (Button) v;
            if (hasFocus)
                btn.setTextColor(Color.parseColor("#ffffffff"));
            else
                btn.setTextColor(Color.parseColor("#ff00ddff"));
        }
    };

    /**
     * The tag is the channel's index in the combined list, set in setupGroup; picking the channel
     * already playing only closes the list.
     */
    private View.OnClickListener onChannelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            llGroup.setVisibility(View.GONE);
            int selected = Integer.valueOf(v.getTag().toString());
            if (currentChannel != selected) {
                previousChannel = currentChannel;
                currentChannel = selected;
                setupChannel(currentChannel);
            }
        }
    };

    /**
     * Runs every 100 ms while active and handles all time-based behavior; each check uses the same
     * idle time measured from lastInput.
     */
    private Runnable rTimeCheck = new Runnable() {
        @Override
        public void run() {
            timeCount++;
            // In debug mode, after about 200 ticks the next channel in the combined list is tuned,
            // wrapping to 0 after the last.
            if (isDebug && errorCode == 0 && timeCount > 200) {
                timeCount = 0;
                currentChannel++;
                if (currentChannel >= listGroups.get(0).listStreams.size())
                    currentChannel = 0;
                setupChannel(currentChannel);
            }

            Date currentTime = new Date();
            long inputTime = currentTime.getTime() - lastInput.getTime();

            int savingTime;
            // Delays are in seconds; a value of 0 disables the screensaver and the stop below.
            if (isFirstSaving)
                savingTime = contentManager.savingTime1;
            else
                savingTime = contentManager.savingTime2;

            if (savingTime != 0) {
                // Example: savingTime 600 and savingStayTime 300 pause playback and show the
                // screensaver after 600 idle seconds and stop playback after 900.
                if (inputTime > (contentManager.savingStayTime + savingTime) * 1000) {
                    listener.stop();
                    Log.d("BoxFain", "Channel: 停止播放頻道");
                }

                if (inputTime > savingTime * 1000) {
                    listener.pause();
                    ivScreensaver.setVisibility(View.VISIBLE);
                    Log.d("BoxFain", "Channel:  顯示節流畫面");
                }
            }

            // After 10 idle seconds every overlay and the channel number are hidden.
            if (inputTime > 10 * 1000) {
                if (llFunction.getVisibility() == View.VISIBLE) {
                    llFunction.setVisibility(View.GONE);
                    Log.d("BoxFain", "Channel:  關閉功能表");
                }
                if (llGroup.getVisibility() == View.VISIBLE) {
                    llGroup.setVisibility(View.GONE);
                    Log.d("BoxFain", "Channel:  關閉群組表");
                }
                if (flEPG.getVisibility() == View.VISIBLE) {
                    flEPG.setVisibility(View.GONE);
                    Log.d("BoxFain", "Channel:  關閉節目表");
                }
                if (llChannelInfo.getVisibility() == View.VISIBLE) {
                    llChannelInfo.setVisibility(View.GONE);
                    Log.d("BoxFain", "Channel:  關閉資訊欄");
                }
                if (tvNumber.getVisibility() == View.VISIBLE) {
                    tvNumber.setVisibility(View.GONE);
                    Log.d("BoxFain", "Channel:  關閉頻道編號");
                }
            }

            // A typed number is committed after 3 idle seconds; resetting lastInput restarts the
            // idle timers from that action.
            if (inputNumber != 0 && inputTime > 3000) {
                Log.d("BoxFain", "Channel:  數字鍵選頻道自動跳轉");
                lastInput = new Date();
                channelSelected();
            }

            // A new Handler on the current thread reposts the tick; once isActive is false the
            // loop ends.
            if (isActive)
                new Handler().postDelayed(this, 100);
        }
    };

    /**
     * Tunes the channel whose number was typed, and always resets inputNumber to 0 afterwards.
     */
    private void channelSelected() {
        if (inputNumber != 0) {
            int index = searchChannelByNumber(inputNumber);
            // An unknown number restores the displayed number to the current channel, shows a
            // toast and calls play on the listener.
            if (index == -1) {
                Log.d("BoxFain", "Channel:  無此頻道");
                TypeStream channel = listGroups.get(0).listStreams.get(currentChannel);
                tvNumber.setText(String.valueOf(channel.number));
                Toast.makeText(context, context.getString(R.string.channel_none), Toast.LENGTH_SHORT).show();
                listener.play();
            } else {
                // Typing the number already playing just clears the number text instead of tuning
                // again.
                if (currentChannel != index) {
                    previousChannel = currentChannel;
                    currentChannel = index;
                    setupChannel(currentChannel);
                } else
                    tvNumber.setText("");
            }
        }
        inputNumber = 0;
    }

    /**
     * Linear search of the combined list returning the first index with that number, or -1 when
     * none has it.
     */
    private int searchChannelByNumber(int number) {
        for (int i = 0; i < listGroups.get(0).listStreams.size(); i++) {
            if (listGroups.get(0).listStreams.get(i).number == number)
                return i;
        }
        return -1;
    }

    /**
     * index must be valid for the combined list; every tuning path, including reconnect and debug
     * zapping, goes through here.
     */
    private void setupChannel(int index) {
        TypeStream channel = listGroups.get(0).listStreams.get(index);
        if (channel != null) {
            boolean isFreePeriod = false;
            // A channel is in its free period while server time is before freeEnd; without freeEnd
            // it never is.
            if (channel.freeEnd != null) {
                Date severDate = contentManager.getServerTime();
                isFreePeriod = severDate.before(channel.freeEnd);
            }

            // Adult-only channels use the special expiry check and others the normal one.
            boolean isExpire;
            if (channel.isAdultOnly)
                isExpire = contentManager.isSpecialExpire();
            else
                isExpire = contentManager.isNormalExpire();

            // Debug mode plays any channel, skipping the paid and parent-code checks.
            if (isDebug)
                listener.setup(channel);
            else if (channel.isPaidContent && !isFreePeriod && isExpire) {
                // Paid content outside its free period with expired access shows a dialog offering
                // the group list and sets up no stream; the info bar below is still updated.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.channel_not_free_to_watch);
                builder.setPositiveButton(R.string.button_other_channel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        showGroups();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                listener.setup(null);
            } else {
                // An adult channel without an accepted code shows the code prompt and returns
                // before the info bar changes; the Yes button tunes it again once the code
                // matches.
                if (channel.isAdultOnly && !isCodePassed) {
                    llParentCode.setVisibility(View.VISIBLE);
                    etCodeInput.requestFocus();
                    return;
                } else {
                    // Setting the pass to isAdultOnly keeps it while watching adult channels and
                    // clears it on any other channel, so returning to adult content asks again.
                    isCodePassed = channel.isAdultOnly;
                    listener.setup(channel);
                }
            }

            // Guide texts are cleared here and refilled when setupEPG receives data for this
            // channel.
            tvChannelName.setText(channel.name);
            tvNumber.setText(String.format(Locale.getDefault(), "%d", channel.number));
            tvNowProgram.setText("");
            tvNextProgram.setText("");
            if (llChannelInfo.getVisibility() == View.GONE)
                llChannelInfo.setVisibility(View.VISIBLE);
            if (tvNumber.getVisibility() == View.GONE)
                tvNumber.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the channel rows for currentGroup and focuses the first row, if any.
     */
    private void setupGroup() {
        TypeGroup group = listGroups.get(currentGroup);
        tvGroupName.setText(group.name);

        llListChannels.removeAllViews();
        for (TypeStream stream : group.listStreams) {
            View vChannel = inflater.inflate(R.layout.list_item_channel, llListChannels, false);

            ImageView ivIcon = vChannel.findViewById(R.id.list_item_channel_icon);
            Button btnChannel = vChannel.findViewById(R.id.list_item_channel_button);

            boolean isFreePeriod = false;
            if (stream.freeEnd != null) {
                Date severDate = contentManager.getServerTime();
                isFreePeriod = severDate.before(stream.freeEnd);
            }

            boolean isExpire;
            if (stream.isAdultOnly)
                isExpire = contentManager.isSpecialExpire();
            else
                isExpire = contentManager.isNormalExpire();
            // Uses the same paid, free-period and expiry rule as setupChannel to mark channels
            // that would not play; INVISIBLE keeps the row text aligned.
            if (stream.isPaidContent && !isFreePeriod && isExpire)
                ivIcon.setVisibility(View.VISIBLE);
            else
                ivIcon.setVisibility(View.INVISIBLE);

            // Tags each row with its index in the combined list, found by indexOf, so clicks work
            // from any group.
            int index = listGroups.get(0).listStreams.indexOf(stream);
            String format = "  %03d. %s";
            btnChannel.setText(String.format(Locale.getDefault(), format, stream.number, stream.name));

            llListChannels.addView(vChannel);

            btnChannel.setTag(index);
            btnChannel.setOnFocusChangeListener(onButtonFocusChange);
            btnChannel.setOnClickListener(onChannelClick);
        }
        CommonMethod.addCircleFocus(llListChannels);
        if (llListChannels.getChildAt(0) != null)
            llListChannels.getChildAt(0).requestFocus();
    }

}
