/*
 * Shows the details of one VOD stream and lists its EPG entries as buttons. The stream is picked
 * by the type, groupIndex and streamIndex extras, from either the normal or the adult group list
 * of the shared ContentManager. Pressing an entry records the stream in view history for non-adult
 * types. It then opens the YouTube or the regular player with the same indices plus the entry
 * index. The result field carries the player's return code into onResume, so a player that returns
 * RESULT_CANCELED closes this page too.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalratro.fainbox.player.ActivityVideo;

import java.io.File;

public class ActivityEpisode extends Activity implements ContentManager.OnDownloadedListener
{
    /**
     * Indices into the chosen group list and into that group's listStreams; -1 from the extras
     * means the value was missing.
     */
    private int groupIndex;
    private int streamIndex;
    /**
     * Last result code seen from the player. onCreate seeds it with 1 because the int default 0
     * equals RESULT_CANCELED, which would make the first onResume finish the page.
     */
    private int result;

    /**
     * "adult" selects the adult group list and the adult backgrounds, and skips history; any other
     * value, "normal" by default, uses the regular lists.
     */
    private String type;
    private TypeStream currentVideo;
    private ViewClock viewClock;
    private ContentManager contentManager;
    private LinearLayout llInfo;

    View.OnClickListener onEpisodeClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(!type.equals("adult"))
                contentManager.addHistory(currentVideo);
            
            // The tag is the EPG index boxed in onCreate, so the third button yields 2.
            int episodeIndex = Integer.valueOf(v.getTag().toString());

            Intent intent;

            if(currentVideo.type.equals("youtube"))
                intent = new Intent(ActivityEpisode.this, ActivityYouTubeVideo.class);
            else
                intent = new Intent(ActivityEpisode.this, ActivityVideo.class);

            intent.putExtra("type", type);
            intent.putExtra("groupIndex", groupIndex);
            intent.putExtra("streamIndex", streamIndex);
            intent.putExtra("episodeIndex", episodeIndex);

            // Request code 1001 sends the player's result to onActivityResult, which stores it for
            // onResume.
            startActivityForResult(intent, 1001);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        this.type = bundle.getString("type", "normal");
        this.groupIndex = bundle.getInt("groupIndex", -1);
        this.streamIndex = bundle.getInt("streamIndex", -1);

        // Both indices are required to find the stream, so without them the page closes before any
        // view, clock or download is set up.
        if(this.groupIndex == -1 || this.streamIndex == -1)
        {
            finish();
            return;
        }

        ApplicationLauncher application = (ApplicationLauncher) getApplication();
        this.contentManager = application.getContentManager();
        TypeGroup currentGroup;

        if(type.equals("adult"))
        {
            currentGroup = contentManager.getListAdultVodGroups().get(this.groupIndex);
        }
        else
        {
            currentGroup = contentManager.getListVodGroups().get(this.groupIndex);
        }

        // Indices are used as given; an index outside the group's listStreams throws here.
        currentVideo = currentGroup.listStreams.get(this.streamIndex);

        // 設定 Content View.
        setContentView(R.layout.activity_episode);

        // 保持螢幕常亮.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 建立 View items.
        LinearLayout llActionbar = (LinearLayout) findViewById(R.id.episode_actionbar);
        FrameLayout flActionbarClock = (FrameLayout) findViewById(R.id.episode_actionbar_clock);
        LinearLayout llContent = (LinearLayout) findViewById(R.id.episode_content);
        LinearLayout llListEpisodes = (LinearLayout) findViewById(R.id.episode_list_episode);
        llInfo = (LinearLayout) findViewById(R.id.episode_info);
        ImageView ivImage = (ImageView) findViewById(R.id.episode_info_image);
        TextView tvName = (TextView) findViewById(R.id.episode_info_name);
        ImageView ivRating = (ImageView) findViewById(R.id.episode_info_rating);
        TextView tvCountry = (TextView) findViewById(R.id.episode_info_country);
        TextView tvActor = (TextView) findViewById(R.id.episode_info_actor);
        ScrollView svBriefScroll = (ScrollView) findViewById(R.id.episode_info_scroll);
        TextView tvBrief = (TextView) findViewById(R.id.episode_info_brief);

        // 設定 View items 內容.
        tvName.setText(currentVideo.name);
        tvCountry.setText(currentVideo.countries);
        tvActor.setText(currentVideo.stars);
        tvBrief.setText(currentVideo.description);

        // One button per EPG entry, in list order, each tagged with its position; an empty list
        // leaves the column empty.
        for(int i = 0; i < currentVideo.listEPGs.size(); i++)
        {
            TypeEPG epg = currentVideo.listEPGs.get(i);

            Button btn = new Button(this);
            btn.setBackgroundResource(R.drawable.button_05);
            btn.setText(epg.name);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            btn.setOnClickListener(onEpisodeClick);
            btn.setTag(i);

            llListEpisodes.addView(btn);
        }

        // 設定按鍵循環選取
        if(llListEpisodes.getChildCount() > 1)
        {
            View firstChild = llListEpisodes.getChildAt(0);
            View lastChild = llListEpisodes.getChildAt(llListEpisodes.getChildCount() - 1);

            // Buttons made in code have no id, and next-focus links need ids, so each end gets its
            // hash code as id. Up from the first then goes to the last, and down from the last to
            // the first; with a single button no wrap is set.
            firstChild.setId(firstChild.hashCode());
            lastChild.setId(lastChild.hashCode());

            firstChild.setNextFocusUpId(lastChild.getId());
            lastChild.setNextFocusDownId(firstChild.getId());
        }

        // Only these four ratings pick an icon; any other value, or null, leaves the layout's own
        // image.
        if("G".equals(currentVideo.rating))
            ivRating.setImageResource(R.drawable.icon_rating_g);

        if("PG".equals(currentVideo.rating))
            ivRating.setImageResource(R.drawable.icon_rating_p);

        if("PG-13".equals(currentVideo.rating))
            ivRating.setImageResource(R.drawable.icon_rating_pg);

        if("R".equals(currentVideo.rating))
            ivRating.setImageResource(R.drawable.icon_rating_r);

        // 設定 Info 選取外框變色.
        svBriefScroll.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                    llInfo.setBackgroundResource(R.drawable.frame_info_selected);
                else
                    llInfo.setBackgroundResource(R.drawable.frame_info_normal);
            }
        });

        // 成人模式背景.
        if(type.equals("adult"))
        {
            llActionbar.setBackgroundResource(R.drawable.background_adult_actionbar);
            llContent.setBackgroundResource(R.drawable.background_adult_content);
        }

        // 時鐘產生器初始化.
        viewClock = new ViewClock(getLayoutInflater(), flActionbarClock);

        // 下載圖片.
        File dirImage = getDir("VOD", Context.MODE_PRIVATE);
        // The image file lives in the private VOD directory under the stream's imageHash, and this
        // activity's onDownloaded receives the bitmap.
        File imageFile = new File(dirImage, currentVideo.imageHash);
        contentManager.addHttpImage(false, this, ivImage, currentVideo.imageUrl, imageFile);

        result = 1;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("BoxFain", "Episode onResume");
        // onActivityResult runs before onResume, so result here holds the player's code. Any other
        // code, or the seed 1 after onCreate, is reset to RESULT_OK so that a later resume without
        // a new result keeps the page open.
        viewClock.startTick();

        // 子頁面以 RESULT_CANCELED 返回時一併關閉.
        if(result == RESULT_CANCELED)
            finish();
        else
            result = RESULT_OK;
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewClock.stopTick();
    }

    @Override
    public void onBackPressed()
    {
        // Reports the page's own back exit as RESULT_OK to whatever started it.
        setResult(RESULT_OK);

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        result = resultCode;
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("BoxFain", "Episode onActivityResult, request: " + requestCode + ", code: " + resultCode);
    }

    @Override
    public void onDownloaded(final ImageView view, final Bitmap bitmap)
    {
        // Views may only change on the UI thread, so the bitmap is posted there whatever thread
        // delivers it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                view.setImageBitmap(bitmap);
            }
        });
    }
}
