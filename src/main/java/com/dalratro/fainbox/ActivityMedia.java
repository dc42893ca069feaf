/*
 * Lists video files found under a USB storage folder as a paged grid of nine thumbnail buttons and
 * opens the chosen one in an external player. Each onResume starts a background thread that
 * rescans while isActive is true, appends new matches to listMediaFiles and posts setupVideos to
 * the UI thread to redraw the page. currentPage and listMediaFiles are shared by that thread, the
 * D-pad handler and the click listener; D-pad up on the top row or down on the bottom row changes
 * the page.
 */
package com.dalratro.fainbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityMedia extends Activity {

    private ViewClock viewClock;

    private TextView tvPages;

	/**
	 * Only the top-row and bottom-row buttons are kept as fields because onKeyDown checks their
	 * focus; the middle row stays local to onCreate.
	 */
	private Button btnVideo1;
	private Button btnVideo2;
    private Button btnVideo3;
    private Button btnVideo7;
    private Button btnVideo8;
	private Button btnVideo9;

    // File List: the scan thread adds while the UI thread reads, so it copies on write.
    private List<File> listMediaFiles;

	// List for 9 video
    private ArrayList<ImageView> listImages;
	/**
	 * Position i in listButtons and listImages is the same grid slot, and that slot shows file
	 * currentPage * 9 + i.
	 */
	private ArrayList<Button> listButtons;

    /**
     * Set by onResume and cleared by onPause; the scan thread's loop runs only while it is true.
     */
    private boolean isActive;
    /**
     * Zero-based page index; page p shows list entries p * 9 through p * 9 + 8.
     */
    private int currentPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

        // Set Screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ActionBar
		FrameLayout flActionbarClock = (FrameLayout) findViewById(R.id.history_actionbar_clock);
		ImageView ivActionbarIcon = (ImageView) findViewById(R.id.history_actionbar_icon);
		TextView tvActionbarTitle = (TextView) findViewById(R.id.history_actionbar_title);
		
		// Video List
		ImageView ivVideoImage1 = (ImageView) findViewById(R.id.history_list_video_1);
		ImageView ivVideoImage2 = (ImageView) findViewById(R.id.history_list_video_2);
		ImageView ivVideoImage3 = (ImageView) findViewById(R.id.history_list_video_3);
        ImageView ivVideoImage4 = (ImageView) findViewById(R.id.history_list_video_4);
        ImageView ivVideoImage5 = (ImageView) findViewById(R.id.history_list_video_5);
        ImageView ivVideoImage6 = (ImageView) findViewById(R.id.history_list_video_6);
        ImageView ivVideoImage7 = (ImageView) findViewById(R.id.history_list_video_7);
		ImageView ivVideoImage8 = (ImageView) findViewById(R.id.history_list_video_8);
		ImageView ivVideoImage9 = (ImageView) findViewById(R.id.history_list_video_9);
		
		btnVideo1 = (Button) findViewById(R.id.history_list_button_1);
		btnVideo2 = (Button) findViewById(R.id.history_list_button_2);
		btnVideo3 = (Button) findViewById(R.id.history_list_button_3);
        Button btnVideo4 = (Button) findViewById(R.id.history_list_button_4);
        Button btnVideo5 = (Button) findViewById(R.id.history_list_button_5);
        Button btnVideo6 = (Button) findViewById(R.id.history_list_button_6);
        btnVideo7 = (Button) findViewById(R.id.history_list_button_7);
		btnVideo8 = (Button) findViewById(R.id.history_list_button_8);
		btnVideo9 = (Button) findViewById(R.id.history_list_button_9);

        // Pages
        tvPages = (TextView) findViewById(R.id.history_list_page);
		
		// Setup ActionBar
		ivActionbarIcon.setImageResource(R.drawable.icon_media);
		tvActionbarTitle.setText(R.string.main_menu_media);
		
		// Setup clock
		viewClock = new ViewClock(getLayoutInflater(), flActionbarClock);

		// List for views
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
        
        for (int i = 0; i < listButtons.size(); i++) {
            // The tag is the slot index that onVideoClick reads back to find the file.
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
        listImages.add(ivVideoImage7);
        listImages.add(ivVideoImage8);
        listImages.add(ivVideoImage9);

        // Must exist before setupVideos runs; while it is empty every button is hidden and the
        // page label reads 1/1.
        listMediaFiles = new CopyOnWriteArrayList<>();

		// Setup media files
        setupVideos();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        
        // Set before the thread starts so its loop does not exit at once; onPause ends the loop
        // after the current pass.
        isActive = true;
		viewClock.startTick();

        // Check and search for USB media, while active
        new Thread(rTimeCheck).start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

        isActive = false;
		viewClock.stopTick();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("BoxFain", "Key Down, KeyCode: " + keyCode);
		
		switch (keyCode) {
		
			case KeyEvent.KEYCODE_DPAD_UP:
				// Returning true even on page 0 consumes the key, so the default focus move upward
				// never happens from the top row.
				if (btnVideo1.isFocused() || btnVideo2.isFocused() || btnVideo3.isFocused()) {
					if (currentPage > 0) {
						currentPage--;
                        setupVideos();
                        // Focus returns to the first slot, which is visible on the new page
                        // because that page holds at least one file.
                        btnVideo1.requestFocus();
                    }

					return true;
				}
				break;
				
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (btnVideo7.isFocused() || btnVideo8.isFocused() || btnVideo9.isFocused()) {
					// Moves only if the next page has a file, e.g. 20 files on page 0 gives 9 < 20
					// so page 1 opens; on page 1, 18 < 20 so page 2 opens with two files.
					if ((currentPage + 1) * 9 < listMediaFiles.size()) {
						currentPage++;
                        setupVideos();
                        btnVideo1.requestFocus();
                    }
					
					return true;
				}
				break;
				
			default:
				break;
		}
		
		return super.onKeyDown(keyCode, event);
	}

    // Search Video Taht in USB
    Runnable rTimeCheck = new Runnable() {
        @Override
        public void run() {
            // Rescans about every 5 ms until isActive turns false.
            while (isActive) {
                searchVideoFromUsb();

                try {
                    Thread.sleep(5);
                }
                catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps running while isActive is true.
                    Log.d("BoxFain", "Thread sleep Exception, " + e);
                }
            }
        }
    };

    /**
     * 搜尋可預覽的影片
     */
    private void searchVideoFromUsb() {
        // Storage path
        File fsda1 = new File("storage/external_storage/sda1");
        // If the folder is missing, nothing is scanned and the grid keeps what it already shows.
        if (fsda1.exists() && fsda1.isDirectory()) {
            // Find fils
            File[] files = fsda1.listFiles();

            // Search Movie file
            searchVideoFile(files);

            // Find thumbnail (views change on the UI thread only)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs after every scan, even if nothing new was found, so the visible
                    // thumbnails are rebuilt each pass.
                    setupVideos();
                }
            });
        }
    }

    /**
     * 遞迴方式尋找所有可播放影片檔案
     * @param files 路徑內的檔案
     */
    private void searchVideoFile(File[] files) {
        // Walks every subfolder depth-first and collects matching files into listMediaFiles. A
        // folder that can't be read lists null and is skipped.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // 若為路徑的話，遞迴往下尋找
                searchVideoFile(file.listFiles());
            }
            else {
                // 副檔名符合且清單中尚未有此檔案，就新增
                if ((file.getPath().endsWith(".3gp") || file.getPath().endsWith(".mp4") || file.getPath().endsWith(".ts") || file.getPath().endsWith(".webm") || file.getPath().endsWith(".mkv"))
                        && !listMediaFiles.contains(file)) {
                    // File.equals compares paths, so rescans do not add duplicates; files are
                    // appended in listing order, and entries are never removed.
                    listMediaFiles.add(file);
                }
            }
        }
    }

    /**
     * 影片預覽圖設定
     */
    private void setupVideos() {
        // List index of the file in the first slot of the current page.
        int currentIndex = currentPage * 9;

        for (int i = 0; i < listImages.size(); i++) {
            if (currentIndex + i < listMediaFiles.size()) {
                // 建立影片縮圖
                File file = listMediaFiles.get(currentIndex + i);
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);

                // 設定影片縮圖
                listImages.get(i).setImageBitmap(bitmap);
                listButtons.get(i).setVisibility(View.VISIBLE);
            }
            else {
                // Slots past the end of the list are cleared and hidden with GONE.
                listImages.get(i).setImageDrawable(null);
                listButtons.get(i).setVisibility(View.GONE);
            }
        }

        // Set Pages
        int pages = listMediaFiles.size() / 9;

        if (listMediaFiles.size() % 9 > 0) {
            pages++;
        }

        if (pages == 0) {
            pages = 1;
        }

        tvPages.setText(String.format(Locale.getDefault(), "%d/%d", currentPage + 1, pages));
    }

    View.OnClickListener onVideoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 取得按鈕屬性值
            int index = Integer.valueOf(view.getTag().toString());

            // Play Video
            int currentMovieIndex = currentPage * 9 + index;
            // The slot's button is visible only when this index is within the list.
            File file = listMediaFiles.get(currentMovieIndex);

            // As ActivityUpdate hands over its file: through the app's FileProvider from Android 7.
            Uri uri;
            // FileProvider.getUriForFile needs a provider registered under this authority, the
            // package name plus ".fileprovider".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
            else
                uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            // Lets the receiving player read the content URI it is handed.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    };
}
