/*
 * Shows the view history as a grid of nine thumbnails per page and opens the detail page of a
 * chosen item. Each onResume asks the ContentManager for the VOD groups, and that response
 * requests the streams of every group. The last group's response rebuilds the id list and calls
 * setupVideos on the UI thread. setupVideos fills the nine slots for currentPage, masks items
 * whose id is in no group, and sets isDataReady, which gates both clicks and key paging. A click
 * stores the item's group and stream indices and fetches its full VOD data; the response swaps
 * that data into the group and starts ActivityEpisode.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityHistory extends Activity implements ContentManager.OnResponseListener, ContentManager.OnDownloadedListener
{
    /**
     * False until the first setupVideos; before that, up and down keys fall through to the default
     * handling.
     */
    private boolean isDataReady;
    /**
     * Zero-based page of the grid; slot i shows history item currentPage * 9 + i.
     */
    private int currentPage;
    /**
     * Indices of the clicked stream in the VOD group list, kept from the click until the
     * Request_Get_Vod_Data response uses them.
     */
    private int currentGroup;
    private int currentVideo;

    private TextView tvPages;
    /**
     * Ids of every stream in every current group; a history item missing here gets a mask.
     */
    private ArrayList<String> listVideoId;
    private ArrayList<FrameLayout> listMask;
    private ArrayList<ImageView> listImages;

    private ViewClock viewClock;
    private ContentManager contentManager;
    private ArrayList<TypeGroup> listGroups;
    private ArrayList<TypeStream> listViewHistory;

    /**
     * Top-row and bottom-row buttons are fields because onKeyDown checks their focus to page up or
     * down.
     */
    private Button btnVideo1;
    private Button btnVideo2;
    private Button btnVideo3;
    private Button btnVideo7;
    private Button btnVideo8;
    private Button btnVideo9;
    private ArrayList<Button> listButtons;

    View.OnClickListener onVideoClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The expiry check comes first, so an expired account sees the dialog even before the
            // data is ready.
            if(contentManager.isNormalExpire())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHistory.this);
                builder.setMessage(getString(R.string.main_normal_expire));
                builder.setPositiveButton(R.string.button_confirm, null);

                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }

            // Nothing to open until setupVideos has shown the history.
            if(!isDataReady)
                return;

            int pos;
            String tag = v.getTag().toString();

            pos = Integer.valueOf(tag);
            // Slot tags run 0 to 8, so on page 2 the fifth button (tag 4) reads history item 22.
            pos += currentPage * 9;
            TypeStream stream = listViewHistory.get(pos);

            // Looks the history item up by id in the current groups to get the indices
            // ActivityEpisode needs. The first match sends the one request. An item no longer in
            // any group sends nothing.
            for(int i = 0; i < contentManager.getListVodGroups().size(); i++)
            {
                TypeGroup group = contentManager.getListVodGroups().get(i);

                for(int j = 0; j < group.listStreams.size(); j++)
                {
                    TypeStream video = group.listStreams.get(j);

                    if(video.id.equals(stream.id))
                    {
                        currentGroup = i;
                        currentVideo = j;

                        contentManager.addHttpRequest(true, ActivityHistory.this,
                                ServerCommand.Request_Get_Vod_Data, video.id);

                        return;
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ApplicationLauncher application = (ApplicationLauncher) getApplication();
        contentManager = application.getContentManager();

        // 設定 Content View.
        setContentView(R.layout.activity_history);

        // 保持螢幕常亮.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 建立 View items.
        FrameLayout flActionbarClock = (FrameLayout) findViewById(R.id.history_actionbar_clock);

        ImageView ivVideoImage1 = (ImageView) findViewById(R.id.history_list_video_1);
        ImageView ivVideoImage2 = (ImageView) findViewById(R.id.history_list_video_2);
        ImageView ivVideoImage3 = (ImageView) findViewById(R.id.history_list_video_3);
        ImageView ivVideoImage4 = (ImageView) findViewById(R.id.history_list_video_4);
        ImageView ivVideoImage5 = (ImageView) findViewById(R.id.history_list_video_5);
        ImageView ivVideoImage6 = (ImageView) findViewById(R.id.history_list_video_6);
        ImageView ivVideoImage7 = (ImageView) findViewById(R.id.history_list_video_7);
        ImageView ivVideoImage8 = (ImageView) findViewById(R.id.history_list_video_8);
        ImageView ivVideoImage9 = (ImageView) findViewById(R.id.history_list_video_9);

        FrameLayout flMask1 = (FrameLayout) findViewById(R.id.history_list_mask_1);
        FrameLayout flMask2 = (FrameLayout) findViewById(R.id.history_list_mask_2);
        FrameLayout flMask3 = (FrameLayout) findViewById(R.id.history_list_mask_3);
        FrameLayout flMask4 = (FrameLayout) findViewById(R.id.history_list_mask_4);
        FrameLayout flMask5 = (FrameLayout) findViewById(R.id.history_list_mask_5);
        FrameLayout flMask6 = (FrameLayout) findViewById(R.id.history_list_mask_6);
        FrameLayout flMask7 = (FrameLayout) findViewById(R.id.history_list_mask_7);
        FrameLayout flMask8 = (FrameLayout) findViewById(R.id.history_list_mask_8);
        FrameLayout flMask9 = (FrameLayout) findViewById(R.id.history_list_mask_9);

        btnVideo1 = (Button) findViewById(R.id.history_list_button_1);
        btnVideo2 = (Button) findViewById(R.id.history_list_button_2);
        btnVideo3 = (Button) findViewById(R.id.history_list_button_3);
        Button btnVideo4 = (Button) findViewById(R.id.history_list_button_4);
        Button btnVideo5 = (Button) findViewById(R.id.history_list_button_5);
        Button btnVideo6 = (Button) findViewById(R.id.history_list_button_6);
        btnVideo7 = (Button) findViewById(R.id.history_list_button_7);
        btnVideo8 = (Button) findViewById(R.id.history_list_button_8);
        btnVideo9 = (Button) findViewById(R.id.history_list_button_9);

        tvPages = (TextView) findViewById(R.id.history_list_page);

        // 時鐘產生器初始化.
        viewClock = new ViewClock(getLayoutInflater(), flActionbarClock);

        // 設置事件.
        listButtons = new ArrayList<>();
        listButtons.add(btnVideo1);
        listButtons.add(btnVideo2);
        listButtons.add(btnVideo3);
        listButtons.add(btnVideo4);
        listButtons.add(btnVideo5);
        listButtons.add(btnVideo6);
        listButtons.add(btnVideo7);
        listButtons.add(btnVideo8);
        listButtons.add(btnVideo9);

        for(int i = 0; i < listButtons.size(); i++)
        {
            listButtons.get(i).setTag(i);
            listButtons.get(i).setOnClickListener(onVideoClick);
        }

        listMask = new ArrayList<>();
        listMask.add(flMask1);
        listMask.add(flMask2);
        listMask.add(flMask3);
        listMask.add(flMask4);
        listMask.add(flMask5);
        listMask.add(flMask6);
        listMask.add(flMask7);
        listMask.add(flMask8);
        listMask.add(flMask9);

        listImages = new ArrayList<>();
        listImages.add(ivVideoImage1);
        listImages.add(ivVideoImage2);
        listImages.add(ivVideoImage3);
        listImages.add(ivVideoImage4);
        listImages.add(ivVideoImage5);
        listImages.add(ivVideoImage6);
        listImages.add(ivVideoImage7);
        listImages.add(ivVideoImage8);
        listImages.add(ivVideoImage9);

        listVideoId = new ArrayList<>();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        viewClock.startTick();

        // Sent on every resume, so returning from a detail page reloads the groups and redraws the
        // same page.
        contentManager.addHttpRequest(true, this, ServerCommand.Request_Get_Vod_Group);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        viewClock.stopTick();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d("BoxFain", "Key Down, KeyCode: " + keyCode);

        // Only the top row pages up and only the bottom row pages down; other keys and other
        // buttons keep their default focus moves.
        if(isDataReady)
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(btnVideo1.isFocused() || btnVideo2.isFocused() || btnVideo3.isFocused())
                    {
                        if(currentPage > 0)
                        {
                            currentPage--;
                            setupVideos();
                            // Focus goes back to the first slot of the new page.
                            btnVideo1.requestFocus();
                        }

                        // The key is consumed even on the first page, so focus cannot move up out
                        // of the grid.
                        return true;
                    }

                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(btnVideo7.isFocused() || btnVideo8.isFocused() || btnVideo9.isFocused())
                    {
                        int nextPage = currentPage + 1;

                        // A next page exists only if its first index lies inside the history. With
                        // 18 items, page 0 moves on (9 < 18), but page 1 stays (18 < 18 is false)
                        // and the key is still consumed.
                        if((nextPage * 9) < listViewHistory.size())
                        {
                            currentPage++;
                            setupVideos();
                            btnVideo1.requestFocus();
                        }

                        return true;
                    }

                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResponse(final ServerCommand command, int code, Object... message)
    {
        switch(command)
        {
            case Request_Get_Vod_Group:
                // A non-zero code leaves the grid as it was.
                if(code == 0)
                {
                    listGroups = contentManager.getListVodGroups();

                    // Only the last group's request has a listener, so the grid is built once,
                    // when that response arrives. With no groups there is nothing to wait for,
                    // and the grid is built at once.
                    for(int i = 0; i < listGroups.size() - 1; i++)
                    {
                        contentManager.addHttpRequest(false, null,
                                ServerCommand.Request_Get_Vod_In_Group, listGroups.get(i).id);
                    }

                    // 最後群組會等待回應資訊.
                    if(listGroups.isEmpty())
                        onResponse(ServerCommand.Request_Get_Vod_In_Group, 0);
                    else
                        contentManager.addHttpRequest(false, this,
                                ServerCommand.Request_Get_Vod_In_Group,
                                listGroups.get(listGroups.size() - 1).id);
                }

                break;

            case Request_Get_Vod_In_Group:
                if(code == 0)
                {
                    listGroups = contentManager.getListVodGroups();
                    listViewHistory = contentManager.getListViewHistory();

                    // Rebuilt on every response, so a video that has left the groups gets its mask.
                    listVideoId.clear();
                    for(TypeGroup group : listGroups)
                        for(TypeStream video : group.listStreams)
                            listVideoId.add(video.id);

                    // onResponse may run off the UI thread, so the grid is drawn through
                    // runOnUiThread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setupVideos();
                        }
                    });
                }

                break;

            case Request_Get_Vod_Data:
                if(code == 0)
                {
                    // The fetched stream replaces the entry at the indices found on click;
                    // removing and then inserting at currentVideo keeps every other stream in
                    // place.
                    TypeStream data = (TypeStream) message[0];
                    TypeGroup group = listGroups.get(currentGroup);

                    group.listStreams.remove(currentVideo);
                    group.listStreams.add(currentVideo, data);

                    Intent intent= new Intent(this, ActivityEpisode.class);
                    // "normal" matches the regular group list the click searched, so
                    // ActivityEpisode reads the same list with these indices.
                    intent.putExtra("type", "normal");
                    intent.putExtra("groupIndex", currentGroup);
                    intent.putExtra("streamIndex", currentVideo);

                    startActivity(intent);
                }
                else
                {
                    // On failure a short message is shown on the UI thread and nothing is opened.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(ActivityHistory.this, "取得VOD資料失敗",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onDownloaded(final ImageView view, final Bitmap bitmap)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                view.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Draws page currentPage from listViewHistory and listVideoId, so both must be set first. It
     * runs on the UI thread after each in-group response and after each page change.
     */
    private void setupVideos()
    {
        // Thumbnails are named by imageHash in the same private VOD directory that ActivityEpisode
        // uses.
        File dirImage = getDir("VOD", Context.MODE_PRIVATE);
        int firstIndex = currentPage * 9;

        for(int i = 0; i < listImages.size(); i++)
        {
            // Slots past the end of the history are emptied and hidden, so the last page can show
            // fewer than nine items.
            if((firstIndex + i) < listViewHistory.size())
            {
                TypeStream stream = listViewHistory.get(firstIndex + i);
                File fileImage = new File(dirImage, stream.imageHash);
                contentManager.addHttpImage(false, this, listImages.get(i), stream.imageUrl, fileImage);

                // Buttons of filled slots are shown again, since an earlier, shorter page may have
                // hidden them.
                listButtons.get(i).setVisibility(View.VISIBLE);

                // 已不在 VOD 群組中的影片顯示遮罩.
                if(listVideoId.contains(stream.id))
                    listMask.get(i).setVisibility(View.GONE);
                else
                    listMask.get(i).setVisibility(View.VISIBLE);
            }
            else
            {
                listImages.get(i).setImageDrawable(null);
                listMask.get(i).setVisibility(View.GONE);
                listButtons.get(i).setVisibility(View.GONE);
            }
        }

        // The page count is size / 9 rounded up, with a minimum of 1. For example, 19 items give 2
        // plus 1 for the remainder, so 3 pages, and an empty history shows 1/1.
        int pages = listViewHistory.size() / 9;

        if(listViewHistory.size() % 9 > 0) pages++;
        if(pages == 0) pages = 1;

        tvPages.setText(String.format(Locale.getDefault(), "%d/%d", currentPage + 1, pages));
        // Set last, once every slot matches listViewHistory, so clicks and paging work on the page
        // that is shown.
        isDataReady = true;
    }
}
