/*
 * Shows one user's photo album as a swipeable pager. The pager starts from JSON strings in the
 * launching intent and grows page by page from the server. Replies from the shared request helper
 * `hs` become handler messages: 200 for a list page, 100 for an upload, 400 for a delete. The
 * handler changes the shared `photos` list and rebuilds every page. The owner can also upload
 * through PhotoPicker, ClipPhoto and uploadPhoto, and can delete photos; anyone can like, comment
 * and save to the gallery. On exit, pids collected in deletedPids go back to the caller.
 */
package com.belvinix.activity.profile;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.question.ClipPhoto;
import com.belvinix.activity.question.PhotoPicker;
import com.belvinix.service.AppServices;
import com.belvinix.service.settings.SettingsManager;
import com.belvinix.service.settings.UserConfig;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.service.file.ImageLoadListener;
import com.belvinix.service.file.StorageUtils;
import com.belvinix.util.AppUtils;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.Md5Util;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * Listens for the list and upload requests itself; onReponse tells them apart by comparing the
 * reply id with listRequestId and uploadRequestId.
 */
public class ShowPhotosActivity extends BaseActivity implements OnClickListener, ResponseListener {

  protected UserConfig userConfig;
  private ViewPager photoPager;

  private LayoutInflater inflater;
  private PhotoPagerAdapter pagerAdapter;
  private Handler handler;
  private String targetUid;
  /**
   * Id returned by hs.request for the latest list-page request, so its reply can be routed as
   * message 200.
   */
  private Object listRequestId;
  /**
   * Id of the latest upload request, so its reply can be routed as message 100.
   */
  private Object uploadRequestId;
  private boolean isSelf;
  private ArrayList<String> photoJsonList;
  private int startIndex;
  private SettingsManager settingsManager;
  private RelativeLayout headerBox;
  private Animation slideInBottomAnim;
  private Animation slideInTopAnim;
  private Animation slideOutTopAnim;
  private Animation slideOutBottomAnim;
  private float screenWidth;
  private float screenHeight;
  /**
   * Backs the adapter, so a pager position is an index into this list. Uploads insert at index 0,
   * deletes remove by index, and each new page is appended.
   */
  private final List<PhotoItem> photos = new ArrayList<PhotoItem>();
  private final PhotoPicker photoPicker = new PhotoPicker();
  /**
   * Next server page to request, assuming pages of five. The handler advances it only when a page
   * arrives with at least one photo.
   */
  private int pageNumber = 1;
  /**
   * Sent back by finishWithResult. Pids are added both when a delete succeeds and in likePhoto.
   */
  private final ArrayList<String> deletedPids = new ArrayList<String>();
  /**
   * Count of photos inserted at the front by uploads in this session; onPageSelected subtracts it
   * so its paging test sees only server-loaded photos.
   */
  private int uploadedCount = 0;
  private final boolean isDirty = false;
  /**
   * Image URLs already saved to the gallery in this session, so a repeat tap shows a toast instead
   * of saving again. It is written from the background save thread.
   */
  private final ArrayList<String> savedPicNames = new ArrayList<String>();

  /**
   * State of one pager page. uploadedUrl is filled only for photos uploaded here; the other URLs
   * come from the server's pic270 and pic600 fields.
   */
  class PhotoItem {
    String pid, uploadedUrl, thumbUrl, largeUrl;
    int commentCount, likeCount;
    boolean liked;
    boolean useUploadedUrl = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.profile_showprofile_photos);
    photoPicker.init(this);
    inflater = LayoutInflater.from(this);
    settingsManager = AppServices.getInstance(getApplicationContext()).getSettingsManager();
    userConfig = settingsManager.getUserConfig();
    try {
      // Derives the next page from the number of passed-in entries: 7 entries give 7/5+1 = 2 and
      // 12 give 3.
      startIndex = getIntent().getIntExtra("index", 0);
      photoJsonList = getIntent().getStringArrayListExtra("data");
      pageNumber = photoJsonList.size() / 5 + 1;
      if (photoJsonList != null) {
        for (int i = 0; i < photoJsonList.size(); i++) {
          // opt* getters turn missing keys into 0, false or an empty string. Malformed JSON jumps
          // to the catch, keeping the photos parsed before it.
          JSONObject jsonObject = new JSONObject(photoJsonList.get(i));
          PhotoItem photo = new PhotoItem();
          photo.commentCount = jsonObject.optInt("comment_sum", 0);
          photo.likeCount = jsonObject.optInt("like_sum", 0);
          photo.liked = jsonObject.optBoolean("is_like", false);
          photo.pid = jsonObject.optString("pid");
          photo.largeUrl = jsonObject.optString("pic600");
          photo.thumbUrl = jsonObject.optString("pic270");
          photos.add(photo);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // initViews must run first because it creates photoPager and pagerAdapter. initHandler must
    // run before loadPhotoPage because replies are posted to the handler.
    initViews();
    initHandler();
    photoPager.setCurrentItem(startIndex, true);
    pagerAdapter.notifyDataSetChanged();
    // Prefetches when the start photo sits at offset 2, 3 or 4 within a block of five. With 10
    // entries and startIndex 7, pageNumber goes 3 → 4 and page 4 is requested.
    if (startIndex % 5 >= 2) {
      pageNumber++;
      loadPhotoPage();
    }
    initAnimations();
  }

  /**
   * Builds four 500 ms vertical translations measured in the view's own height, each keeping its
   * end position (fillAfter), and caches the screen size.
   */
  private void initAnimations() {
    slideInBottomAnim =
      new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
    slideInBottomAnim.setDuration(500);
    slideInBottomAnim.setFillAfter(true);
    slideInTopAnim =
      new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    slideInTopAnim.setDuration(500);
    slideInTopAnim.setFillAfter(true);
    slideOutTopAnim =
      new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
    slideOutTopAnim.setDuration(500);
    slideOutTopAnim.setFillAfter(true);
    slideOutBottomAnim =
      new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    slideOutBottomAnim.setDuration(500);
    slideOutBottomAnim.setFillAfter(true);
    screenWidth = CommonUtils.getScreenWidth(this);
    screenHeight = CommonUtils.getScreenHeight(this);
  }

  /**
   * Requests page pageNumber of targetUid's photos, five per page, and stores the id for routing.
   * pageNumber is not advanced here, so calls made before a reply arrives ask for the same page.
   */
  private void loadPhotoPage() {
    String page = "&page=" + pageNumber;
    String[] paths;
    paths = new String[] {
        "cmiajax/?",
        "mod=photo&func=get_photo_list&uid=" + targetUid + page + "&pageSize=5" };
    listRequestId = hs.request(this, paths, null, "REQUEST_TYPE_DATA",
        "SERVER_TYPE_NORMAL");
  }

  private void initHandler() {
    // Created in onCreate, so messages posted from network threads run on the main thread.
    // dispatchMessage is overridden so every message reaches this switch.
    handler = new Handler() {
      @Override
      public void dispatchMessage(Message msg) {
        switch (msg.what) {
          case 200:
            try {
              JSONObject jsonObject = new JSONObject(msg.obj.toString());
              // A reply counts only when both retcode and retmean match. Otherwise it is ignored,
              // but the dialog is still dismissed below.
              if ("1".equals(jsonObject.optString("retcode"))
                  && "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
                JSONArray array = jsonObject.optJSONArray("data");
                if (array != null && array.length() > 0) {
                  // Unlike onCreate, strict get* calls are used here, so one missing key throws
                  // and drops the whole page. Collecting into a temporary list keeps a half-parsed
                  // page out of photos.
                  ArrayList<PhotoItem> arrayList = new ArrayList<PhotoItem>();
                  for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    PhotoItem photo = new PhotoItem();
                    photo.commentCount = object.getInt("comment_sum");
                    photo.likeCount = object.getInt("like_sum");
                    photo.liked = object.getBoolean("is_like");
                    photo.pid = object.getString("pid");
                    photo.thumbUrl = object.getString("pic270");
                    photo.largeUrl = object.getString("pic600");
                    arrayList.add(photo);
                  }
                  photos.addAll(arrayList);
                  pageNumber++;
                  // Together with POSITION_NONE in the adapter, this recreates every page, so
                  // counts and captured positions are refreshed.
                  pagerAdapter.notifyDataSetChanged();
                }
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
            dismissMyDialog(0);
            break;
          case 100:
            try {
              JSONObject jsonObject = new JSONObject(msg.obj.toString());
              if ("1".equals(jsonObject.optString("retcode"))
                  && "CMI_AJAX_RET_CODE_SUCC".equals(jsonObject.optString("retmean"))) {
                // Upload reply: the new photo goes first with zero likes and comments.
                JSONObject object = jsonObject.optJSONObject("data");
                PhotoItem photo = new PhotoItem();
                photo.commentCount = 0;
                photo.liked = false;
                photo.likeCount = 0;
                photo.pid = object.optString("pid");
                photo.uploadedUrl = object.optString("pic600");
                photo.largeUrl = object.optString("pic600");
                photo.thumbUrl = object.optString("pic270");
                // Inserting at 0 shifts every photo right by one, so the current item is advanced
                // to keep the same photo on screen: a view at 4 moves to 5.
                int currentItem = photoPager.getCurrentItem();
                photos.add(0, photo);
                photoPager.setCurrentItem(currentItem + 1);
                pagerAdapter.notifyDataSetChanged();
                AppUtils.showToast(ShowPhotosActivity.this, "上传图片成功");
                uploadedCount++;
              } else if ("-5".equals(jsonObject.optString("retcode"))) {
                AppUtils.showToast(ShowPhotosActivity.this, "上传图片失败，图片太小");
              } else {
                AppUtils.showToast(ShowPhotosActivity.this, "上传图片失败");
              }
            } catch (JSONException e1) {
              e1.printStackTrace();
            }
            break;
          case 400:
            try {
              JSONObject jsonObject = new JSONObject(msg.obj.toString());
              // A delete succeeds only when retcode is "1" and data is true.
              if ("1".equals(jsonObject.optString("retcode"))
                  && jsonObject.optBoolean("data")) {
                Bundle bundle = msg.getData();
                // The position captured when confirmDelete was set up on the page. Because pages
                // are rebuilt on every change, it matches the list as the page was last built.
                int pos = bundle.getInt("pos");
                PhotoItem photo = photos.get(pos);
                deletedPids.add(photo.pid);
                photos.remove(pos);
                pagerAdapter.notifyDataSetChanged();
                uploadedCount--;
                // Fetches another page when exactly three photos remain, and shows an empty-album
                // toast when none remain.
                if (photos.size() == 3) {
                  loadPhotoPage();
                } else if (photos.size() == 0) {
                  AppUtils.showToast(ShowPhotosActivity.this, "相册为空");
                }

              } else {
                AppUtils.showToast(ShowPhotosActivity.this, "删除相片失败");
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
            // Closes dialog 5, which confirmDelete opened before sending the request.
            dismissMyDialog(5);
            break;
          // Codes 1, 2 and 404 are posted by the save thread in onClick, because toasts must be
          // shown from this thread.
          case 1:
            AppUtils.showToast(ShowPhotosActivity.this, "没有足够的空间");
            break;
          case 2:
            AppUtils.showToast(ShowPhotosActivity.this, "保存成功");
            break;
          case 404:
            AppUtils.showToast(ShowPhotosActivity.this, "没有SD卡");
          default:
            break;
        }
      }
    };
  }

  /**
   * Reads the isSelf, uname and uid extras, then sets up the header and the pager. Only the owner
   * gets the upload button, which onClick routes to showPhotoChooser.
   */
  private void initViews() {
    Intent intent = getIntent();
    isSelf = intent.getBooleanExtra("isSelf", false);
    String name = intent.getStringExtra("uname");
    targetUid = intent.getStringExtra("uid");
    //头部
    headerBox = (RelativeLayout) findViewById(R.id.global_header_box);
    TextView textVeiw = (TextView) findViewById(R.id.header_text_center);
    ImageButton backButton = (ImageButton) findViewById(R.id.header_btn_left);
    backButton.setVisibility(View.VISIBLE);
    backButton.setOnClickListener(this);
    if (isSelf) {
      textVeiw.setText("我的相册");
      ImageButton shareButton = (ImageButton) findViewById(R.id.header_btn_right2);
      shareButton.setImageResource(R.drawable.button_globaltop_upload);
      shareButton.setVisibility(View.VISIBLE);
      shareButton.setOnClickListener(this);
    } else {
      textVeiw.setText(name + "的相册");
    }
    photoPager = (ViewPager) findViewById(R.id.profile_new_photos_viewpager);
    pagerAdapter = new PhotoPagerAdapter();
    photoPager.setAdapter(pagerAdapter);
    photoPager.setOnPageChangeListener(new OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Reaching the last loaded photo shows a toast saying there are no more.
        if ((photos.size() - 1) == position) {
          //没有更多了
          AppUtils.showToast(ShowPhotosActivity.this, "没有更多了");
        }
        // Loads more when the server-loaded count is a multiple of five (the last page was full)
        // and the selected page is three from its end. Example: 10 loaded, no uploads, position 7
        // gives 10-7 = 3 and 10%5 = 0.
        if ((photos.size() - uploadedCount) - position == 3
            && (photos.size() - uploadedCount) % 5 == 0) {
          loadPhotoPage();
        }
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {}

      @Override
      public void onPageScrollStateChanged(int arg0) {}
    });
  }

  /**
   * Builds one page view. The position is captured in its click listeners, which stays correct
   * because every data change recreates all pages.
   */
  private View createPhotoView(PhotoItem photo, final int position) {
    String photoString = photo.uploadedUrl;
    // Uses uploadedUrl only when useUploadedUrl is set. Otherwise the saveFlow setting, re-read on
    // every build, picks the 270 or the 600 image.
    if (!photo.useUploadedUrl) {
      userConfig = settingsManager.getUserConfig();
      boolean isSaveFlow = "true".equals(userConfig.saveFlow);
      if (isSaveFlow) {
        photoString = photo.thumbUrl;
      } else {
        photoString = photo.largeUrl;
      }
    } else {
      photo.useUploadedUrl = true;
    }
    final View myView = inflater.inflate(R.layout.profile_new_photos_tpl, null);
    PhotoView photosIV = (PhotoView) myView.findViewById(R.id.profile_photos_imageview);
    // With an empty URL no load starts, so the callback that reveals the photo area and hides the
    // progress indicator never runs.
    if(photoString != null && photoString.length()> 0) {
      imageLoader.displayImage(photoString, photosIV,
        new ImageLoadListener() {
          @Override
          public void onLoadingComplete(String imageUri, View view,
              Bitmap loadedImage) {
            myView.findViewById(R.id.profile_photos_relative).setVisibility(View.VISIBLE);
            myView.findViewById(R.id.profile_photos_progress).setVisibility(View.GONE);
          };
        });
    } 
    String pid = photo.pid;
    Button zanTextView = (Button) myView.findViewById(R.id.profile_photos_zan);
    zanTextView.setText(AppUtils.formatBadgeCountInt(photo.likeCount));
    boolean is_like = photo.liked;
    // Only the owner gets the delete button and long-press delete; both go through confirmDelete.
    if (isSelf) {
      Button profile_photos_delete = (Button) myView.findViewById(R.id.profile_photos_delete);
      profile_photos_delete.setVisibility(View.VISIBLE);
      profile_photos_delete.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          confirmDelete(position);
        }
      });
      photosIV.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          confirmDelete(position);
          return true;
        }
      });
    }
    if (is_like) {
      zanTextView.setSelected(true);
    } else {
      zanTextView.setSelected(false);
    }
    // The like button carries its position, which onClick parses back from the tag. The comment
    // button carries the pid, and the download button the displayed URL.
    zanTextView.setTag(position);
    zanTextView.setOnClickListener(this);
    Button commentTextView = (Button) myView.findViewById(R.id.profile_photos_comment);
    commentTextView.setText(AppUtils.formatBadgeCountInt(photo.commentCount));
    commentTextView.setTag(pid);
    commentTextView.setOnClickListener(this);
    Button downloadBtn = (Button) myView.findViewById(R.id.profile_photos_download);
    downloadBtn.setTag(photoString);
    downloadBtn.setOnClickListener(this);
    return myView;
  }

  /**
   * Updates the count and liked flag and rebuilds the pages before the server call, so the screen
   * changes at once. The reply is posted to the handler as 300 with the position.
   */
  private void likePhoto(final int pos) {
    PhotoItem photo = photos.get(pos);
    photo.likeCount = photo.likeCount + 1;
    photo.liked = true;
    deletedPids.add(photo.pid);
    pagerAdapter.notifyDataSetChanged();
    String[] paths = {
        "cmiajax/?",
        "mod=photo&func=like&target_uid=" + targetUid + "&pid=" + photo.pid };
    hs.request(new ResponseListener() {
      @Override
      public void onReponse(Object id, InputStream data) throws IOException {
        String str = new String(CommonUtils.readBytes(data));
        hs.removeRequest(id);
        Message msg = handler.obtainMessage();
        msg.what = 300;
        msg.obj = str;
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        msg.setData(bundle);
        handler.sendMessage(msg);
      }

      @Override
      public void onFileDownloaded(Object id, InputStream data) throws IOException {
      }
    }, paths,
        null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
  }

  @Override
  public void onBackPressed() {
    finishWithResult();
  }

  private void finishWithResult() {
    // A result is set only for the owner with at least one pid collected: code 10087 with the list
    // under "refreshData". Otherwise the activity just finishes.
    if (isSelf && deletedPids.size() > 0) {
      Intent intent = new Intent();
      intent.putStringArrayListExtra("refreshData", deletedPids);
      setResult(10087, intent);
    }
    finish();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.header_btn_left:
        MobclickAgent.onEvent(mContext, "profile_pic_back");
        finishWithResult();
        break;
      case R.id.header_btn_right2:
        showPhotoChooser();
        break;
      case R.id.profile_photos_zan:
        MobclickAgent.onEvent(mContext, "profile_pic_laud");
        String posStr = v.getTag().toString();
        int pos = Integer.parseInt(posStr);
        PhotoItem photo = photos.get(pos);
        // Already liked shows a toast. Liking one's own album shows a toast and unselects the
        // button. Only otherwise is likePhoto called.
        if (photo.liked) {
          AppUtils.showToast(this, "已赞过该照片");
        } else if (targetUid.equals(um.getCurrentUser().uid)) {
          // 不能对自己的相册点赞
          AppUtils.showToast(this, "不能对自己赞");
          v.setSelected(false);
        } else {
          likePhoto(pos);
        }
        break;
      case R.id.profile_photos_comment:
        MobclickAgent.onEvent(mContext, "profile_pic_comment");
        Intent intent = new Intent();
        intent.setClass(this, PhotoCommentActivity.class);
        intent.putExtra("pid", v.getTag().toString());
        intent.putExtra("target_uid", targetUid);
        intent.putExtra("isSelf", isSelf);
        // The comment screen's reply is recognised in onActivityResult by result code 1000, not by
        // this request code.
        startActivityForResult(intent, 1000);
        break;
      case R.id.profile_photos_download:
        MobclickAgent.onEvent(mContext, "profile_pic_download");
        // The tag is the displayed URL. Its MD5 names the cached copy in the file manager's
        // directory.
        final String picName = v.getTag().toString();
        if (savedPicNames.contains(picName)) {
          AppUtils.showToast(this, "该图片已保存");
        } else {
          // Runs off the main thread because it reads files and inserts into MediaStore, and
          // reports back through handler codes. If no cached file exists, nothing is saved and no
          // message is sent.
          Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
              String md5Name = Md5Util.md5(picName);
              String localFileNameString =
                AppServices.getInstance(ShowPhotosActivity.this).getFileManager()
                  .getDirectory(null)
                  + md5Name;
              File mycaptFile = new File(localFileNameString);
              if (mycaptFile.exists() && mycaptFile.isFile()) {
                // 没有sd卡
                if (!StorageUtils.hasSdCard()) {
                  handler.sendEmptyMessage(404);
                  return;
                }
                // 空间是否足够
                double private_space = StorageUtils.getAvailableSpace();
                // Converts bytes to megabytes for the space check: 2,097,152 bytes gives 2.0.
                double pic_space = mycaptFile.length() / 1024.0 / 1024.0;
                if (private_space < pic_space) {
                  handler.sendEmptyMessage(1);
                  return;
                }
                try {

                  // Copies the cached file into the shared image store, resolves the new entry to
                  // a file path, then asks the media scanner to index that path as JPEG.
                  String url =
                    MediaStore.Images.Media.insertImage(getContentResolver(),
                      mycaptFile.toString(), md5Name, md5Name);
                  String picPath = getPathFromUri(Uri.parse(url));
                  MediaScannerConnection.scanFile(ShowPhotosActivity.this, new String[] { picPath },
                    new String[] { "image/jpeg" }, null);
                  //更新savedlist
                  savedPicNames.add(picName);
                  handler.sendEmptyMessage(2);
                } catch (FileNotFoundException e) {
                  e.printStackTrace();
                }
              }
            }
          });
          thread.start();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Looks up the file path of a content Uri. It returns null for a null Uri, or unless the query
   * returns exactly one row. A null cursor throws, and the cursor is always closed.
   */
  private String getPathFromUri(final Uri uri) {
    String filePath = null;
    if (uri != null) {
      Cursor cursor = getContentResolver().query(uri, null, null, null, null); // 查询这个Uri 
      if (cursor == null) {
        throw new IllegalArgumentException("Query on " + uri + " returns null result.");
      }
      try {
        if ((cursor.getCount() == 1) && cursor.moveToFirst()) { // 如果这个Uri下只有一条数据 
          filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.DATA));
        }
      } finally {
        cursor.close();
      }
    }
    return filePath;
  }

  // 列出照片来源选择
  public void showPhotoChooser() {

    String arrayClick[] =
      new String[] {
          "相机拍摄",
          "手机相册"
      };
    // Receives the choice from the list dialog: msg.what is the 1 passed below, and "keyid" holds
    // the chosen index as a string. No SD card stops both options.
    Handler photoHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (!StorageUtils.hasSdCard()) {
          AppUtils.showToast(ShowPhotosActivity.this, "没有SD卡");
          return;
        }
        int keyId = CommonUtils.toInt((String) ((HashMap) msg.obj).get("keyid"));
        switch (msg.what) {
          case 1:
            if (keyId == 0) {
              // The camera path also needs at least 1.0 of available space; the gallery path has
              // no such check.
              if (StorageUtils.getAvailableSpace() < 1.0) {
                AppUtils.showToast(ShowPhotosActivity.this, "没有足够的空间");
                return;
              }
              photoPicker.takePhoto();
            } else if (keyId == 1) {
              photoPicker.pickPhoto();
            }
          default:
            break;
        }
      }
    };
    AppUtils.showCancellableListDialog(this, "选择照片", arrayClick, photoHandler, 1, null, true);
  }

  /**
   * Sends the picked image to ClipPhoto: at least 160 px, at most 1024 px per side, with isClip
   * false. Its result comes back under request code 3 with a "path" extra.
   */
  public void startClip(String path) {
    Intent intent = new Intent(this, ClipPhoto.class);
    intent.putExtra("path", path);
    intent.putExtra("minHeight", 160);
    intent.putExtra("minWidth", 160);
    intent.putExtra("maxHeight", 1024);
    intent.putExtra("maxWidth", 1024);
    intent.putExtra("isClip", false);
    startActivityForResult(intent, 3);
  }

  /**
   * Sends the file's bytes as the request body and stores the id so its reply becomes message 100.
   * A missing file only shows a failure toast.
   */
  public void uploadPhoto(String pathName) {
    try {
      AppUtils.showToast(this, "正在上传图片");
      StringBuilder sBuilder = new StringBuilder("mod=photo&func=upload_photo");
      InputStream inputStream = new FileInputStream(pathName);
      uploadRequestId =
        hs.request(ShowPhotosActivity.this,
          new String[] {
              "cmiajax/?",
              sBuilder.toString() },
          inputStream,
          "REQUEST_TYPE_DATA",
          "SERVER_TYPE_NORMAL");
    } catch (FileNotFoundException e) {
      AppUtils.showToast(this, "上传图片失败");
      e.printStackTrace();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Result code 1000 comes from the comment screen. The returned count is added to the current
    // photo unless its count already exceeds 99: 99 plus 3 gives 102, but 100 stays 100.
    if (resultCode == 1000) {
      //评论后返回
      int index = photoPager.getCurrentItem();
      PhotoItem photo = photos.get(index);
      int count = data.getIntExtra("commentCount", 0);
      if (photo.commentCount <= 99) {
        photo.commentCount += count;
      }
      pagerAdapter.notifyDataSetChanged();
    } else {
      // The picker's camera or gallery result becomes a file that goes to ClipPhoto. ClipPhoto's
      // own result (request 3) supplies the path to upload, giving the order pick → clip → upload.
      File file = photoPicker.handleResult(requestCode, resultCode, data);
      if (file != null) {
        startClip(file.getAbsolutePath());
      }
      if (requestCode == 3) {
        if (data == null) {
          return;
        }
        String pathName = data.getStringExtra("path");
        if (pathName == null || pathName.equals("")) {
          AppUtils.showToast(this, "获取图片失败");
        } else {
          uploadPhoto(pathName);
        }
      }
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onReponse(Object id, InputStream data) throws IOException {
    // Reads the whole body and drops the finished request before handing the text to the handler,
    // which may run on another thread.
    String str = new String(CommonUtils.readBytes(data));
    hs.removeRequest(id);
    Message msg = handler.obtainMessage();
    if (id.equals(listRequestId)) {
      msg.what = 200;
      msg.obj = str;
    } else if (id.equals(uploadRequestId)) {
      msg.what = 100;
      msg.obj = str;
    }
    handler.sendMessage(msg);
  }

  @Override
  public void onFileDownloaded(Object id, InputStream data) throws IOException {
  }

  /**
   * Builds pages on demand from photos.
   */
  public class PhotoPagerAdapter extends PagerAdapter {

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

    @Override
    public int getCount() {
      return photos.size();
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page. This keeps
      // displayed counts and the positions held by each page's listeners in step with photos.
      return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  /**
   * Deletes by pid but reports back by position. Its own listener posts the reply as message 400
   * with that position.
   */
  private void deletePhoto(final int pos) {
    String pid = photos.get(pos).pid;
    String[] paths =
      {
          "cmiajax/?",
          "mod=photo&func=delete_photo&pid=" + pid };
    hs.request(new ResponseListener() {
      @Override
      public void onReponse(Object id, InputStream data) throws IOException {
        String str = new String(CommonUtils.readBytes(data));
        hs.removeRequest(id);
        Message msg = handler.obtainMessage();
        msg.what = 400;
        msg.obj = str;
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        msg.setData(bundle);
        handler.sendMessage(msg);
      }

      @Override
      public void onFileDownloaded(Object id, InputStream data) throws IOException {
      }
    }, paths,
        null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
  }

  private void confirmDelete(final int pos) {
    // Only a confirm (what 1) opens dialog 5 and sends the delete; any other answer does nothing.
    AppUtils.showConfirmDialog(this, "确定要删除该照片？", 2, new Handler() {
      @Override
      public void dispatchMessage(Message msg) {
        switch (msg.what) {
          case 1:
            showDialog(5);
            deletePhoto(pos);
            break;

          default:
            break;
        }
      };
    });
  }
}
