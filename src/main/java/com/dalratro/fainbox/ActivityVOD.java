/*
 * Shows a paged catalogue of video-on-demand streams, with group buttons down one side and six
 * stream tiles per page. When the screen opens it asks ContentManager for the group list, then for
 * every group's streams, and builds the group buttons once the last group's request answers.
 * Choosing a group or paging with the D-pad refills the six tiles from that group's stream list.
 * Choosing a tile fetches that stream's full data and opens ActivityEpisode. The "type" extra
 * picks the normal or adult request set and backgrounds, and the screen may close depending on the
 * result code ActivityEpisode returns.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ActivityVOD extends Activity implements ContentManager.OnResponseListener, ContentManager.OnDownloadedListener {
	private ContentManager contentManager;
    private FrameLayout flLoading;

    private ViewClock viewClock;

    /**
     * Filled by the group-list response; stays null until then, so the key and click handlers
     * below assume it has arrived.
     */
    private ArrayList<TypeGroup> listGroups;
    /**
     * Last result code from a started activity; onResume reads and resets it to decide whether to
     * close this screen.
     */
    private int result;

    /**
     * Index into listGroups of the group whose streams are on screen.
     */
    private int currentGroup;
    /**
     * Zero-based page within the current group; page p shows streams p*6 to p*6+5.
     */
    private int currentPage;
    /**
     * Tile slot (0 to 5) last clicked, combined with currentPage to find the stream index when its
     * data returns.
     */
    private int currentVideo;
    /**
     * Either "adult" or any other value, which is treated as normal content when choosing
     * requests, backgrounds and expiry checks.
     */
    private String type;

    /**
     * The three lists are kept in the same slot order, so index i always refers to one tile's
     * button, image and mask.
     */
    private ArrayList<Button> listButtons;
    private ArrayList<ImageView> listImages;
    private ArrayList<ImageView> listMasks;

    private LinearLayout llListGroups;
    /**
     * Group button currently shown as selected, so it can be deselected when another group is
     * chosen.
     */
    private Button lastChose;

    private Button btnVideo1;
    private Button btnVideo2;
    private Button btnVideo3;
    private Button btnVideo4;
    private Button btnVideo5;
    private Button btnVideo6;

    private TextView tvPages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ApplicationLauncher applicationLauncher = (ApplicationLauncher)getApplication();
        contentManager = applicationLauncher.getContentManager();

		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.activity_vod);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout llActionbar = (LinearLayout)findViewById(R.id.vod_actionbar);
        FrameLayout flActionbarClock = (FrameLayout)findViewById(R.id.vod_actionbar_clock);
        FrameLayout flContent = (FrameLayout)findViewById(R.id.vod_content);

        flLoading = (FrameLayout)findViewById(R.id.vod_loading);

        ImageView ivLoading = (ImageView)findViewById(R.id.vod_loading_img);

        llListGroups = (LinearLayout)findViewById(R.id.vod_list_group);

        ImageView ivVideoImage1 = (ImageView)findViewById(R.id.vod_list_video_1);
        ImageView ivVideoImage2 = (ImageView)findViewById(R.id.vod_list_video_2);
        ImageView ivVideoImage3 = (ImageView)findViewById(R.id.vod_list_video_3);
        ImageView ivVideoImage4 = (ImageView)findViewById(R.id.vod_list_video_4);
        ImageView ivVideoImage5 = (ImageView)findViewById(R.id.vod_list_video_5);
        ImageView ivVideoImage6 = (ImageView)findViewById(R.id.vod_list_video_6);

        ImageView ivMaskImage1 = (ImageView)findViewById(R.id.vod_list_mask_1);
        ImageView ivMaskImage2 = (ImageView)findViewById(R.id.vod_list_mask_2);
        ImageView ivMaskImage3 = (ImageView)findViewById(R.id.vod_list_mask_3);
        ImageView ivMaskImage4 = (ImageView)findViewById(R.id.vod_list_mask_4);
        ImageView ivMaskImage5 = (ImageView)findViewById(R.id.vod_list_mask_5);
        ImageView ivMaskImage6 = (ImageView)findViewById(R.id.vod_list_mask_6);

        btnVideo1 = (Button)findViewById(R.id.vod_list_button_1);
        btnVideo2 = (Button)findViewById(R.id.vod_list_button_2);
        btnVideo3 = (Button)findViewById(R.id.vod_list_button_3);
        btnVideo4 = (Button)findViewById(R.id.vod_list_button_4);
        btnVideo5 = (Button)findViewById(R.id.vod_list_button_5);
        btnVideo6 = (Button)findViewById(R.id.vod_list_button_6);

        tvPages = (TextView)findViewById(R.id.vod_list_page);

        viewClock = new ViewClock(getLayoutInflater(), flActionbarClock);

        // The loading image's background is an animation drawable, which has to be started by hand
        // to play.
        ivLoading.setBackgroundResource(R.drawable.message_loading_white);
        AnimationDrawable animationDrawable = (AnimationDrawable)ivLoading.getBackground();
        if(animationDrawable != null)
        {
            animationDrawable.start();
        }

        listButtons = new ArrayList<>();
        listButtons.add(btnVideo1);
        listButtons.add(btnVideo2);
        listButtons.add(btnVideo3);
        listButtons.add(btnVideo4);
        listButtons.add(btnVideo5);
        listButtons.add(btnVideo6);

        // Each button's tag is its slot index 0 to 5, which onVideoClick reads back to set
        // currentVideo.
        for(int i = 0; i < listButtons.size(); i++)
        {
            listButtons.get(i).setTag(i);
            listButtons.get(i).setOnClickListener(onVideoClick);
        }

        listImages = new ArrayList<>();
        listImages.add(ivVideoImage1);
        listImages.add(ivVideoImage2);
        listImages.add(ivVideoImage3);
        listImages.add(ivVideoImage4);
        listImages.add(ivVideoImage5);
        listImages.add(ivVideoImage6);

        listMasks = new ArrayList<>();
        listMasks.add(ivMaskImage1);
        listMasks.add(ivMaskImage2);
        listMasks.add(ivMaskImage3);
        listMasks.add(ivMaskImage4);
        listMasks.add(ivMaskImage5);
        listMasks.add(ivMaskImage6);

        // The type extra defaults to "normal" when absent; only the exact value "adult" switches
        // to adult backgrounds and requests.
        Bundle bundle = getIntent().getExtras();
        type = bundle.getString("type", "normal");
        if( type.equals("adult") )
        {
            llActionbar.setBackgroundResource(R.drawable.background_adult_actionbar);
            flContent.setBackgroundResource(R.drawable.background_adult_content);
            // The reply arrives in onResponse; the loading overlay stays visible until the group
            // buttons are built.
            contentManager.addHttpRequest( true, this, ServerCommand.Request_Get_Adult_Vod_Group);
        }
        else
        {
            contentManager.addHttpRequest( true, this, ServerCommand.Request_Get_Vod_Group);
        }

        // Starting at 1 keeps the first onResume from finishing the activity; that onResume then
        // resets it to 0.
        result = 1;
	}

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("BoxFain", "VOD onResume");

        // The clock ticks only while the activity is in the foreground; onPause stops it.
        viewClock.startTick();
        // Leave when the returning activity reported result code 0
        if( result == 0 )
        {
            finish();
        } else {
            // Once reset, a later onResume closes the screen unless onActivityResult has set a
            // non-zero code first, as Android calls it before onResume when returning from
            // ActivityEpisode.
            result = 0;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewClock.stopTick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stored for onResume, which runs after this callback and acts on it.
        result = resultCode;

        super.onActivityResult(requestCode, resultCode, data);
        Log.d("BoxFain", "VOD onActivityResult , request: "+ requestCode + ", code: " + resultCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        Log.d("BoxFain", "Key Down, KeyCode: " + keyCode);
        // Only up and down are handled here; other keys and unhandled cases use the default focus
        // movement.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            {
                // The page moves only when focus is on the last visible row. With 14 streams,
                // pages 0, 1 and 2 exist; on page 2, (2+1)*6 = 18 is not below 14, so paging wraps
                // to 0.
                if( needChangePage() )
                {
                    TypeGroup group = listGroups.get(currentGroup);
                    if((currentPage + 1) * 6 < group.listStreams.size() ) {
                        currentPage++;
                    } else {
                        currentPage = 0;
                    }

                    setupVideos();

                    // Focus goes back to the first tile after a refill, and returning true stops
                    // the default handler from also moving focus.
                    btnVideo1.requestFocus();
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            {
                // Pressing up on the top row goes to the previous page, or from page 0 to the last
                // page. The last page is size/6, less one when size is an exact multiple of 6: 14
                // streams give page 2, while 12 streams give 12/6 = 2, less one, which is page 1.
                if( btnVideo1.isFocused() || btnVideo2.isFocused() )
                {
                    TypeGroup group = listGroups.get(currentGroup);
                    if( currentPage > 0 ) {
                        currentPage--;
                    } else {
                        currentPage = group.listStreams.size() / 6;
                        if( (group.listStreams.size() % 6) == 0 ) {
                            currentPage--;
                        }
                    }

                    setupVideos();

                    btnVideo1.requestFocus();
                    return true;
                }
                break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResponse(ServerCommand serverCommand, int errorCode, Object... objects) {
        switch(serverCommand)
        {
            case Request_Get_Vod_Group:
            {
                if( errorCode == 0 )
                {
                    // Each group's id is then used to request that group's streams.
                    listGroups = contentManager.getListVodGroups();

                    if(listGroups.size() > 0)
                    {
                        // Only the last group's request reports back to this activity
                        for(int i = 0; i < listGroups.size() - 1; i++)
                        {
                            contentManager.addHttpRequest( false, null,ServerCommand.Request_Get_Vod_In_Group, listGroups.get(i).id);
                        }

                        contentManager.addHttpRequest( false, this, ServerCommand.Request_Get_Vod_In_Group, listGroups.get(listGroups.size() - 1).id);
                    }
                    else
                    {
                        // Responses may arrive off the UI thread, so the view and dialog work is
                        // posted to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                flLoading.setVisibility(View.GONE);

                                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityVOD.this);
                                builder.setMessage(R.string.vod_empty);
                                builder.setPositiveButton(R.string.button_back_to_main, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                // The dialog cannot be dismissed by back or outside touches; its
                                // button is the only way out, and it closes the screen.
                                builder.setCancelable(false);
                                builder.create().show();
                            }
                        });
                    }
                }
                break;
            }
            case Request_Get_Adult_Vod_Group:
            {
                // Same flow as the normal group list, using the adult group list and adult stream
                // requests.
                if( errorCode == 0 )
                {
                    listGroups = contentManager.getListAdultVodGroups();

                    if(listGroups.size() > 0)
                    {
                        for(int i = 0; i < listGroups.size() - 1; i++)
                        {
                            contentManager.addHttpRequest( false, null,ServerCommand.Request_Get_Adult_Vod_In_Group, listGroups.get(i).id);
                        }

                        contentManager.addHttpRequest( false, this, ServerCommand.Request_Get_Adult_Vod_In_Group, listGroups.get(listGroups.size() - 1).id);
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                flLoading.setVisibility(View.GONE);

                                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityVOD.this);
                                builder.setMessage(R.string.vod_empty);
                                builder.setPositiveButton(R.string.button_back_to_main, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                builder.setCancelable(false);
                                builder.create().show();
                            }
                        });
                    }
                }
                break;
            }
            case Request_Get_Vod_In_Group:
            case Request_Get_Adult_Vod_In_Group:
            {
                // Builds the group buttons and shows the first group. The loading overlay is
                // hidden only on success, so a failed stream request leaves it on screen.
                if( errorCode == 0 )
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupGroup();

                            flLoading.setVisibility(View.GONE);
                        }
                    });
                }
                break;
            }
            case Request_Get_Adult_Vod_Data:
            case Request_Get_Vod_Data:
            {
                if( errorCode == 0 )
                {
                    // Uses the page and slot as they are when the reply arrives. For example, page
                    // 1 and slot 2 give 1*6 + 2 = 8.
                    int videoCount = (currentPage*6) + currentVideo;
                    TypeStream stream = (TypeStream) objects[0];

                    TypeGroup typeGroup = listGroups.get(currentGroup);

                    // Replace the list entry with the detailed stream data
                    typeGroup.listStreams.remove(videoCount);
                    typeGroup.listStreams.add(videoCount, stream);

                    Intent intent = new Intent(this, ActivityEpisode.class);
                    intent.putExtra("type", type);
                    intent.putExtra("groupIndex", currentGroup);
                    intent.putExtra("streamIndex", videoCount);
                    // Request code 999 is only logged. The result code is what onResume acts on.
                    startActivityForResult(intent, 999);
                }
                else
                {
                    // The toast must be shown on the UI thread because this callback may run
                    // elsewhere.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ActivityVOD.this, "取得VOD資料失敗", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onDownloaded(final ImageView imageView, final Bitmap bitmap) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * The group button's tag holds its index in listGroups. Clicking it selects that group, resets
     * to its first page and refills the tiles.
     */
    View.OnClickListener onGroupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Button button = (Button) v;
            button.setSelected(true);
            currentGroup = Integer.valueOf(button.getTag().toString());
            currentPage = 0;

            // Deselecting the previous button keeps only one group highlighted; clicking the same
            // button again leaves it selected.
            if( (lastChose != null) && (lastChose != button) ) {
                lastChose.setSelected(false);
            }
            lastChose = button;

            setupVideos();
        }
    };

    /**
     * Tile click: the slot index comes from the button's tag, and the stream index is
     * currentPage*6 plus that slot.
     */
    View.OnClickListener onVideoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String string = v.getTag().toString();
            currentVideo = Integer.valueOf(string);

            TypeGroup typeGroup = listGroups.get(currentGroup);
            int videoCount = (currentPage * 6) + currentVideo;

            // A visible mask marks paid content that cannot be watched
            if( listMasks.get(currentVideo).getVisibility() == View.GONE ) {
                // Slots beyond the group's stream count are hidden by setupVideos, and this check
                // skips them as well.
                if (typeGroup.listStreams.size() > videoCount) {
                    TypeStream stream = typeGroup.listStreams.get(videoCount);
                    ServerCommand serverCommand;

                    if( type.equals("adult") ) {
                        serverCommand = ServerCommand.Request_Get_Adult_Vod_Data;
                    } else {
                        serverCommand = ServerCommand.Request_Get_Vod_Data;
                    }

                    // The data reply returns to onResponse, which replaces the list entry and
                    // opens ActivityEpisode.
                    contentManager.addHttpRequest( true, ActivityVOD.this, serverCommand, stream.id);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityVOD.this);
                builder.setMessage(R.string.vod_not_free_to_watch);
                // A null listener lets the confirm button simply dismiss the dialog.
                builder.setPositiveButton(R.string.button_confirm, null);

                builder.create().show();
            }

        }
    };

    /**
     * Adds one button per group in list order, tagging each with its index for onGroupClick.
     */
    private void setupGroup()
    {
        LayoutInflater inflater = getLayoutInflater();
        // Group buttons are added to whatever llListGroups already holds, so each call appends a
        // further set.
        for(int i = 0; i < listGroups.size(); i++)
        {
            TypeGroup typeGroup = listGroups.get(i);
            View vVodGroup = inflater.inflate(R.layout.list_item_vod_group, llListGroups, false);
            Button btnVodGroup = (Button)vVodGroup.findViewById(R.id.list_item_vod_group_button);
            // The button is inflated without attaching, added to the group list, and then found
            // within the inflated item.
            llListGroups.addView(vVodGroup);

            btnVodGroup.setText(typeGroup.name);
            btnVodGroup.setOnClickListener(onGroupClick);
            btnVodGroup.setTag(i);

            // Clicking the first group by code fills the tiles at once and gives it initial focus.
            // With no groups this never runs and the tiles stay empty.
            if( i == 0 ) {
                onGroupClick.onClick(btnVodGroup);
                btnVodGroup.requestFocus();
            }
        }

        CommonMethod.addCircleFocus(llListGroups);
    }

    /**
     * Fills the six tiles for currentGroup and currentPage and updates the page label.
     */
    private void setupVideos()
    {
        TypeGroup typeGroup = listGroups.get(currentGroup);
        // Thumbnails are cached in the app's private "VOD" directory under each stream's
        // imageHash. The default image shows until the download calls onDownloaded.
        File rootPath = getDir("VOD", Context.MODE_PRIVATE);
        int videoCount = (currentPage*6);
        for(int i = 0; i < listImages.size(); i++)
        {
            if(videoCount+i < typeGroup.listStreams.size())
            {
                TypeStream typeStream = typeGroup.listStreams.get(videoCount+i);
                File filePath = new File(rootPath , typeStream.imageHash);

                listImages.get(i).setImageResource(R.drawable.background_vod_default);
                listButtons.get(i).setVisibility(View.VISIBLE);
                contentManager.addHttpImage(false, ActivityVOD.this, listImages.get(i), typeStream.imageUrl, filePath);

                // A stream counts as free while the server time is before its freeEnd. With no
                // freeEnd it is never free in this sense.
                boolean isFreeTime = false;
                if( typeStream.freeEnd != null ) {
                    Date severDate = contentManager.getServerTime();
                    isFreeTime = severDate.before(typeStream.freeEnd);
                }

                boolean isExpireStatus;
                if( type.equals("adult") ) {
                    isExpireStatus = contentManager.isSpecialExpire();
                } else {
                    isExpireStatus = contentManager.isNormalExpire();
                }

                // The mask appears only when all three hold: the stream is paid, it is outside its
                // free window, and the matching account type has expired. If any one is false, the
                // tile stays open to click.
                if( (typeStream.isPaidContent == true) && (isFreeTime == false) && (isExpireStatus == true) ) {
                    listMasks.get(i).setVisibility(View.VISIBLE);
                } else {
                    listMasks.get(i).setVisibility(View.GONE);
                }
            }
            else
            {
                // Unused slots are cleared and hidden, and needChangePage reads this visibility to
                // find the last row.
                listImages.get(i).setImageDrawable(null);

                listMasks.get(i).setVisibility(View.GONE);
                listButtons.get(i).setVisibility(View.GONE);
            }
        }

        // The page count rounds up: 14 streams give 14/6 = 2 plus 1 for the remainder, so 3 pages
        // and a label such as "1/3".
        int maxPage = typeGroup.listStreams.size() / 6;
        if( (typeGroup.listStreams.size() % 6) > 0 ) {
            maxPage += 1;
        }
        tvPages.setText(String.format(Locale.getDefault(),"%d/%d",currentPage+1, maxPage));
    }

    // True when the focused row is the last visible row of the page
    private boolean needChangePage()
    {
        // The tiles are read as three rows of two. A row is last when the first button of the next
        // row is hidden, so with 3 streams focus on tile 3 pages down because tile 5 is hidden.
        if(btnVideo1.isFocused() || btnVideo2.isFocused())
        {
            return (btnVideo3.getVisibility() == View.GONE);
        }
        else if(btnVideo3.isFocused() || btnVideo4.isFocused())
        {
            return (btnVideo5.getVisibility() == View.GONE);
        }
        else if(btnVideo5.isFocused() || btnVideo6.isFocused())
        {
            return true;
        }

        // Focus outside the tiles, for example on a group button, never triggers a page change.
        return false;
    }
}
