/*
 * Shows a swipeable gallery of photos whose URLs arrive in the launching Intent, and lets the user
 * copy a shown photo's cached file into the system image gallery. onCreate reads the URL list and
 * start index, wraps each URL in a PhotoItem, then builds the pager, whose adapter inflates one
 * page per item through createPhotoView. Each page's download button carries its URL as a tag.
 * onClick hashes that URL to find the cached file, saves it on a background thread and reports the
 * result to the main thread through handler message codes 1, 2 and 404.
 */
package com.belvinix.activity.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.question.PhotoPicker;
import com.belvinix.service.AppServices;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.file.ImageLoadListener;
import com.belvinix.service.file.StorageUtils;
import com.belvinix.util.AppUtils;
import com.belvinix.util.Md5Util;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * 展示相册照片
 */

public class ShowPhotosGlobalActivity extends BaseActivity implements View.OnClickListener {

	protected UserConfig userConfig;
	protected LinearLayout buttonsLayout;
	protected RelativeLayout headerBox;

	private Handler handler;
	private SettingsManager settingsManager;
	private ViewPager photoPager;
	private LayoutInflater inflater;
	private ArrayList<String> photoUrls;

	private PhotoPagerAdapter pagerAdapter;
	/**
	 * One entry per URL from the Intent, in the same order, so a pager position is also an index
	 * into the original list.
	 */
	private final List<PhotoItem> photos = new ArrayList<PhotoItem>();
	private final PhotoPicker tracker = new PhotoPicker();
	/**
	 * Page to show first, taken from the "index" extra and defaulting to 0.
	 */
	private int startIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_showprofile_photos);
		tracker.init(this);
		inflater = LayoutInflater.from(this);

		settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
		userConfig = settingsManager.getUserConfig();

		// Any exception while reading the extras is swallowed, which leaves the gallery empty or
		// partly filled instead of stopping the activity.
		try {
			// 页面跳转数据
			startIndex = this.getIntent().getIntExtra("index", 0);
			photoUrls = this.getIntent().getStringArrayListExtra("data");
			if (photoUrls != null) {
				for (int i = 0; i < photoUrls.size(); i++) {
					final PhotoItem photo = new PhotoItem();
					photo.url = photoUrls.get(i);
					photos.add(photo);
				}
			}
		} catch (Exception e) {
		}

		// 视图初始化
		initViews();
		// 事件处理对象
		initHandler();

		// Runs after initViews because photoPager and pagerAdapter are only assigned there.
		photoPager.setCurrentItem(startIndex, true);
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * 事件处理
	 */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				// Codes sent by the save thread in onClick: 1 means not enough space, 2 means
				// saved, 404 means no SD card.
				switch (msg.what) {
				case 1:
					AppUtils.showToast(ShowPhotosGlobalActivity.this,"没有足够的空间");
					break;
				case 2:
					// 保存成功
					AppUtils.showToast(ShowPhotosGlobalActivity.this,"保存成功");
					break;
				case 404:
					AppUtils.showToast(ShowPhotosGlobalActivity.this,"没有SD卡");
					break;
				}
			}
		};
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		headerBox = (RelativeLayout) findViewById(R.id.global_header_box);
		headerBox.setVisibility(View.GONE);
		String name = this.getIntent().getStringExtra("uname");
		TextView textVeiw = (TextView) findViewById(R.id.header_text_center);
		ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		// If the "uname" extra is absent, name is null and the title reads "null的相册".
		textVeiw.setText(name + "的相册");

		photoPager = (ViewPager) findViewById(R.id.profile_new_photos_viewpager);
		pagerAdapter = new PhotoPagerAdapter();
		photoPager.setAdapter(pagerAdapter);
	}

	class PhotoItem {
		String url;
	}

	public class PhotoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all
			// live pages rather than keep existing views.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so a plain identity
			// check is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = createPhotoView(photos.get(position), position);
			container.addView(view);

			return view;
		}
	}

	private View createPhotoView(final PhotoItem photo, final int position) {
		final String photoString = photo.url;
		// A fresh layout is inflated for each page, so each page has its own progress indicator
		// and download button.
		final View myView = inflater.inflate(R.layout.profile_new_photos_tpl, null);

		buttonsLayout = (LinearLayout) myView.findViewById(R.id.profile_photos_buttons);
		buttonsLayout.setVisibility(View.GONE);

		ImageView photosIV = (ImageView) myView.findViewById(R.id.profile_photos_imageview);

		// Null or empty URLs get no load request, so their page keeps its initial layout.
		if (photoString != null && photoString.length() > 0) {
			imageLoader.displayImage(photoString, photosIV, new ImageLoadListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Shows the photo area and hides the spinner only once the image has loaded.
					myView.findViewById(R.id.profile_photos_relative).setVisibility(View.VISIBLE);
					myView.findViewById(R.id.profile_photos_progress).setVisibility(View.GONE);
				}
			});
		}
		// 按钮事件
		Button downloadBtn = (Button) myView.findViewById(R.id.profile_photos_download);
		// The URL travels with the button, so the single onClick can tell which page was tapped.
		downloadBtn.setTag(photoString);
		downloadBtn.setOnClickListener(this);

		return myView;
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	private void closeActivity() {
		this.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_left:
			// 返回
			MobclickAgent.onEvent(mContext, "profile_pic_back");
			closeActivity();
			break;
		case R.id.profile_photos_download:
			MobclickAgent.onEvent(mContext, "profile_pic_download");
			// The tag is the photo URL set in createPhotoView.
			final String picName = v.getTag().toString();
			// 在后台线程中把缓存的图片存入系统相册
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The cached copy is stored under the MD5 of its URL, so hashing the URL again
					// finds the same file.
					String md5Name = Md5Util.md5(picName);
					String localFileNameString = AppServices.getInstance(ShowPhotosGlobalActivity.this).getFileManager()
							.getDirectory(null)
							+ md5Name;
					final File mycaptFile = new File(localFileNameString);

					// If the photo was never cached, the thread ends silently with no message.
					if (mycaptFile.exists() && mycaptFile.isFile()) {
						if (!StorageUtils.hasSdCard()) {
							handler.sendEmptyMessage(404);
						} else {
							// 缓存的文件大小
							double fileSize = (double) mycaptFile.length() / (double) 1048576;
							// 缓存的文件大小 > 可用空间，说明空间不足
							if (StorageUtils.getAvailableSpace() < fileSize) {
								handler.sendEmptyMessage(1);
							} else {
								// 保存到sd卡
								try {
									// The MD5 name is used both as the image title and as its
									// description.
									MediaStore.Images.Media.insertImage(
											getContentResolver(),
											mycaptFile.toString(), md5Name,
											md5Name);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
								handler.sendEmptyMessage(2);
							}
						}

					}
				}
			}).start();
			break;
		}
	}
}
