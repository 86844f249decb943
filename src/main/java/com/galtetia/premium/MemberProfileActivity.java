/*
 * Shows one member's profile screen and, for one's own profile, edits it field by field. onCreate
 * reads the intent extras and fills the view at once from the static sTempMember hand-off or from
 * the cached own member. loadProfile then asks GroupedApiRequest for the profile, and its delegate
 * callback replaces mMemberData, the photo list and the latest post, redrawing through showMember,
 * showLatestBlog and showPhotos. Field edits go to a sub-activity, return through onActivityResult
 * and are posted by saveField, whose success callback writes them into AppGlobal.mMember(), stores
 * it and redraws. The Done button reuses the same profile load with mCheckingLock set, so that
 * callback also decides whether to move on.
 */
package com.galtetia.premium;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galtetia.premium.content.Blog;
import com.galtetia.premium.content.BookMarkRequest;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.GroupedApiRequest;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.MemberRequest;
import com.galtetia.premium.content.Notice;
import com.galtetia.premium.content.Photo;
import com.galtetia.premium.content.ReportUserRequest;
import com.galtetia.premium.content.YesNoHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.premium.framework.notification.NotificationCenter;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One member's profile, loaded through Member/GetProfile (the member, the latest post, the photos).
 * Another member's profile shows the photo pager and the details with the like, chat, bookmark and
 * report actions. One's own profile opens in edit mode: name and intro go through
 * ProfileTextEditActivity, the choice fields through TypeSelectionActivity, the lover criteria
 * through LoverCriteriaActivity, and each change is saved through Manage/Edit. With the "signup"
 * extra (sign-up step, or a profile locked for editing at login) Back does not leave the screen;
 * Done continues to the main screen once the server no longer locks the profile.
 */
public class MemberProfileActivity extends AppCompatActivity implements GroupedApiRequest.Delegate, BookMarkRequest.UpdateDelegate, ReportUserRequest.Delegate, YesNoHelper.YesNoHelperDelegate {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each must
     * stay distinct.
     */
    private static final int REQUEST_EDIT_NAME = 1;
    private static final int REQUEST_EDIT_INTRO = 2;
    private static final int REQUEST_SELECT_TYPE = 3;
    private static final int REQUEST_LOVER_CRITERIA = 4;
    private static final int REQUEST_REPORT = 5;

    /**
     * The rows of the details, by the field names the server posts and reads. Name and intro
     * ("profile") are texts, horoscope is shown only, the lover criteria rows open
     * LoverCriteriaActivity, and the others are choice fields whose TypeSelectionActivity type
     * name is the field name itself.
     */
    private static final String[] FIELDS = {"name", "profile", "horoscope", "displayLocation", "height", "occupation", "salary", "educationLevel", "religion", "smoke", "personality", "interest", "language", "loverCriteria", "ageRange", "heightRange"};
    /**
     * Titles parallel to FIELDS by index: showMember and editField read FIELD_TITLES[i] for
     * FIELDS[i], so both arrays must keep the same length and order.
     */
    private static final int[] FIELD_TITLES = {R.string.name, R.string.intro, R.string.profile_horoscope, R.string.profile_location, R.string.profile_height, R.string.profile_occupation, R.string.profile_salary, R.string.profile_education, R.string.profile_religion, R.string.profile_smoke, R.string.profile_personality, R.string.profile_interest, R.string.language, R.string.profile_lover_criteria, R.string.profile_age_range, R.string.profile_height_range};

    /** The member the caller already knows, shown until Member/GetProfile answers. */
    private static Member sTempMember;

    /**
     * Defaults to the empty string so the equalsIgnoreCase and isEmpty checks never meet null when
     * the extra is absent.
     */
    private String mUserKey = "";
    /**
     * Stays empty when the extra is missing or is the literal text "null"; onCreate then falls
     * back to mUserKey. This is the key sent by the profile load and the bookmark requests.
     */
    private String mRandomKey = "";
    /**
     * List position the caller passed, -1 when absent; it is only handed back in the report
     * result.
     */
    private int mPosition = -1;
    /**
     * From the "signup" extra: hides the Up arrow, turns Back into the close-app confirmation and
     * shows Done.
     */
    private boolean mIsSignup = false;
    /**
     * True when mUserKey matches the logged-in member's key ignoring case; switches the screen
     * between view mode and edit mode.
     */
    private boolean mIsMyProfile = false;
    // set while Done waits for the profile's lock state
    private boolean mCheckingLock = false;

    // the member as loaded from the server; mShownMember is whatever is on screen (also the caller's copy)
    private Member mMemberData;
    private Member mShownMember;
    /**
     * The member's latest post from the profile load; shown only when it has a key.
     */
    private Blog mLatestBlog;
    /**
     * Backs the photo pager; it is cleared and refilled in place on each load, so the adapter
     * keeps reading the same list object.
     */
    private ArrayList<Photo> mPhotos = new ArrayList<>();

    /**
     * Each request object is created once in onCreate with this activity as delegate and detached
     * again in onDestroy.
     */
    private GroupedApiRequest mGroupedApiRequest;
    private BookMarkRequest mBookMarkRequest;
    private ReportUserRequest mReportUserRequest;

    /**
     * View references, all looked up once in onCreate after setContentView.
     */
    private ViewPager vpPhoto;
    private PagerAdapter mPhotoAdapter;
    private ImageView ivNoPhoto;
    private TextView tvName;
    private LinearLayout llActions;
    private Button btnLike, btnChat, btnBookmark, btnReport, btnDone;
    private LinearLayout llLatestBlog;
    private TextView tvLatestBlog;
    private LinearLayout llFields;
    private View progressLayout;

    /**
     * Set by the caller before starting this activity; onCreate takes the member and clears the
     * static, so a hand-off serves one launch only.
     */
    public static void setTempMemberData(Member member) {
        sTempMember = member;
    }

    /**
     * Builds a partial member from a notice. With a null notice, an otherwise empty member is
     * still stored and replaces any earlier hand-off.
     */
    public static void setTempMemberData(Notice notice) {
        Member member = new Member();
        if (notice != null) {
            member.mPkey = notice.mUserPKey;
            member.mName = notice.mName;
            member.mGender = notice.mGender;
            member.mAge = notice.mAge;
            member.mPhoto = notice.mPhoto;
            member.mRandomKey = notice.mRandomKey;
        }
        sTempMember = member;
    }

    /**
     * Same as the notice form, except that a blog carries no gender, so that field keeps the
     * Member default.
     */
    public static void setTempMemberData(Blog blog) {
        Member member = new Member();
        if (blog != null) {
            member.mPkey = blog.mUserPKey;
            member.mName = blog.mName;
            member.mAge = blog.mAge;
            member.mPhoto = blog.mPhoto;
            member.mRandomKey = blog.mRandomKey;
        }
        sTempMember = member;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_profile);

        Intent intent = getIntent();
        // Each extra is checked for null before use, so the empty defaults survive an intent
        // without it.
        if (intent.getStringExtra("userKey") != null) {
            mUserKey = intent.getStringExtra("userKey");
        }
        // A random key sent as the text "null" counts as absent.
        if (intent.getStringExtra("randomKey") != null && !intent.getStringExtra("randomKey").equals("null")) {
            mRandomKey = intent.getStringExtra("randomKey");
        }
        mPosition = intent.getIntExtra("position", -1);
        mIsSignup = intent.getBooleanExtra("signup", false);
        // The server finds a member by either key.
        if (mRandomKey.isEmpty()) {
            mRandomKey = mUserKey;
        }
        // With no logged-in member, this is always false and the screen opens in view mode.
        mIsMyProfile = AppGlobal.mMember() != null && mUserKey.equalsIgnoreCase(AppGlobal.mMember().mPkey);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The title text lives in my_toolbar_title instead: the own profile gets a fixed title,
        // and other members get their name from showMember.
        ab.setDisplayShowTitleEnabled(false);
        // The sign-up step has no way back.
        ab.setDisplayHomeAsUpEnabled(!mIsSignup);

        vpPhoto = (ViewPager) findViewById(R.id.vpPhoto);
        ivNoPhoto = (ImageView) findViewById(R.id.ivNoPhoto);
        tvName = (TextView) findViewById(R.id.tvName);
        llActions = (LinearLayout) findViewById(R.id.llActions);
        btnLike = (Button) findViewById(R.id.btnLike);
        btnChat = (Button) findViewById(R.id.btnChat);
        btnBookmark = (Button) findViewById(R.id.btnBookmark);
        btnReport = (Button) findViewById(R.id.btnReport);
        btnDone = (Button) findViewById(R.id.btnDone);
        llLatestBlog = (LinearLayout) findViewById(R.id.llLatestBlog);
        tvLatestBlog = (TextView) findViewById(R.id.tvLatestBlog);
        llFields = (LinearLayout) findViewById(R.id.llFields);
        progressLayout = findViewById(R.id.progress_layout);

        ((TextView) findViewById(R.id.my_toolbar_title)).setText(mIsMyProfile ? getResources().getString(R.string.profile_my_title) : "");

        // One listener serves all six clickable views and tells them apart by identity.
        BtnListener btnListener = new BtnListener();
        btnLike.setOnClickListener(btnListener);
        btnChat.setOnClickListener(btnListener);
        btnBookmark.setOnClickListener(btnListener);
        btnReport.setOnClickListener(btnListener);
        btnDone.setOnClickListener(btnListener);
        llLatestBlog.setOnClickListener(btnListener);

        // The like, chat, bookmark and report row exists only for other members.
        llActions.setVisibility(mIsMyProfile ? View.GONE : View.VISIBLE);
        btnDone.setVisibility(mIsSignup ? View.VISIBLE : View.GONE);

        initPhotoPager();

        mGroupedApiRequest = new GroupedApiRequest(this);
        mGroupedApiRequest.mDelegate = this;
        mBookMarkRequest = new BookMarkRequest(this);
        mBookMarkRequest.mUpdateDelegate = this;
        mReportUserRequest = new ReportUserRequest(this);
        mReportUserRequest.mDelegate = this;

        // Registered here and removed in onDestroy. The helper is shared, which is why the like
        // callbacks compare memberKey with mUserKey.
        YesNoHelper.getSharedHelper(this).addDelegate(this);

        // The known member is shown at once; the server's data replaces it.
        Member tempMember = sTempMember;
        // The static is cleared before use so a later launch never shows a stale member. A
        // hand-off whose key differs from mUserKey is dropped.
        sTempMember = null;
        if (mIsMyProfile) {
            // The own profile draws from the cached logged-in member rather than from the
            // hand-off.
            showMember(AppGlobal.mMember());
        } else if (tempMember != null && mUserKey.equalsIgnoreCase(tempMember.mPkey)) {
            showMember(tempMember);
            // Only the hand-off's single photo is known here, so the pager starts with one page
            // until the load brings the full list.
            if (tempMember.mPhoto != null && !tempMember.mPhoto.trim().isEmpty() && !tempMember.mPhoto.equals("null")) {
                mPhotos.add(new Photo(tempMember.mPhoto));
                showPhotos();
            }
        }

        // Runs in every case; its callback overwrites whatever was pre-shown.
        loadProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "MemberProfileActivity");
        // Like dialogs and a match's chat open from this screen.
        YesNoHelper.getSharedHelper(this).setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the shared helper and from each request object set up in
        // onCreate.
        YesNoHelper.getSharedHelper(this).removeDelegate(this);
        mGroupedApiRequest.mDelegate = null;
        mBookMarkRequest.mUpdateDelegate = null;
        mReportUserRequest.mDelegate = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow only finishes the screen; it is hidden during sign-up.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During sign-up, back shows the close-app confirmation instead of leaving the profile.
        if (mIsSignup && keyCode == KeyEvent.KEYCODE_BACK) {
            AppGlobal.showConfirmAlertCloasApp(this);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadProfile() {
        // The progress layer stays up until one of the two grouped callbacks hides it; the Done
        // lock check goes through here too.
        progressLayout.setVisibility(View.VISIBLE);
        mGroupedApiRequest.doGetMemberProfile(mRandomKey, mIsSignup);
    }

    //region Photos
    private void initPhotoPager() {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed; pages are
        // built from the current mPhotos contents.
        mPhotoAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Reads the live mPhotos list, so showPhotos must run after every change to that
                // list before the pager asks for pages again.
                return MemberPhotoFragment.newInstance(position, mPhotos.get(position));
            }

            @Override
            public int getCount() {
                return mPhotos.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // Pages are rebuilt whenever the photo list is replaced.
                return POSITION_NONE;
            }
        };
        vpPhoto.setAdapter(mPhotoAdapter);
        vpPhoto.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A page whose photo is still empty loads it again.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    // Only photo fragments that currently have a view are reloaded, and all of
                    // them are reloaded, not just the selected page.
                    if (fragment instanceof MemberPhotoFragment && fragment.getView() != null) {
                        ((MemberPhotoFragment) fragment).reloadImage();
                    }
                }
            }
        });

        // A tap on a photo (not a swipe) opens it full size.
        final GestureDetector tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Uses the pager's current item, so a tap opens the photo being shown.
                openImageBrowser(vpPhoto.getCurrentItem());
                return true;
            }
        });
        vpPhoto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector only watches. Returning false leaves the event to the ViewPager, so
                // swipes still change pages.
                tapDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    private void showPhotos() {
        // Because getItemPosition returns POSITION_NONE, this notify rebuilds every page from the
        // current list.
        mPhotoAdapter.notifyDataSetChanged();
        // An empty list hides the pager and shows the placeholder image instead.
        vpPhoto.setVisibility(mPhotos.size() > 0 ? View.VISIBLE : View.GONE);
        ivNoPhoto.setVisibility(mPhotos.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void openImageBrowser(int position) {
        // Guards the empty list, where the pager's current item is 0 but no photo exists.
        if (position < 0 || position >= mPhotos.size()) return;

        Intent intent = new Intent(this, ImageBrowserActivity.class);
        // The whole list and the start index are passed, so the browser can swipe through every
        // photo from the tapped one.
        intent.putParcelableArrayListExtra(ImageBrowserActivity.INTENT_KEY_PHOTO, mPhotos);
        intent.putExtra(ImageBrowserActivity.INTENT_KEY_POS, position);
        intent.putExtra(ImageBrowserActivity.INTENT_KEY_PlaceholderImage, R.drawable.empty_profile_photo);
        intent.putExtra(ImageBrowserActivity.INTENT_KEY_ErrorImage, R.drawable.empty_profile_photo);
        startActivity(intent);
    }
    //endregion

    //region Member details
    private static boolean isBlank(String value) {
        // A value counts as missing when it is null, only whitespace, or the text "null"; "  " and
        // "null" are both blank.
        return value == null || value.trim().isEmpty() || value.equals("null");
    }

    /**
     * Joins two bounds with " - " and leaves a missing side empty. From "20" and to null gives "20
     * - ". If both are missing, the result is null, and the row shows not disclosed.
     */
    private static String range(String from, String to) {
        if (isBlank(from) && isBlank(to)) return null;
        return (isBlank(from) ? "" : from) + " - " + (isBlank(to) ? "" : to);
    }

    /** The shown text of a row. */
    private static String getFieldText(Member member, String field) {
        // Maps a FIELDS entry to the member's display value, and an unknown field gives null. The
        // age and height ranges are composed by range from their two bounds.
        switch (field) {
            case "name": return member.mName;
            case "profile": return member.mInfo;
            case "horoscope": return member.mStar;
            case "displayLocation": return member.mLocation;
            case "height": return member.mHeight;
            case "occupation": return member.mIndustry;
            case "salary": return member.mSalary;
            case "educationLevel": return member.mEducationLevel;
            case "religion": return member.mReligion;
            case "smoke": return member.mSmoke;
            case "personality": return member.mPersonality;
            case "interest": return member.mInterest;
            case "language": return member.mLanguage;
            case "loverCriteria": return member.mLoverCriteria;
            case "ageRange": return range(member.mAgeFrom, member.mAgeTo);
            case "heightRange": return range(member.mHeightFrom, member.mHeightTo);
        }
        return null;
    }

    /** The selected key(s) of a choice field, as TypeSelectionActivity takes them. */
    private static String getFieldKey(Member member, String field) {
        // Only the choice fields have keys here; name, intro, horoscope and the three lover
        // criteria rows return null.
        switch (field) {
            case "displayLocation": return member.mLocationKey;
            case "height": return member.mHeightKey;
            case "occupation": return member.mIndustryKey;
            case "salary": return member.mSalaryKey;
            case "educationLevel": return member.mEducationLevelKey;
            case "religion": return member.mReligionKey;
            case "smoke": return member.mSmokeKey;
            case "personality": return member.mPersonalityKey;
            case "interest": return member.mInterestKey;
            case "language": return member.mLanguageKey;
        }
        return null;
    }

    /**
     * Writes an edited value back. Text fields take only the text, choice fields take both text
     * and key, and any other field, such as horoscope or the criteria rows, is ignored.
     */
    private static void setFieldValue(Member member, String field, String text, String key) {
        switch (field) {
            case "name": member.mName = text; break;
            case "profile": member.mInfo = text; break;
            case "displayLocation": member.mLocation = text; member.mLocationKey = key; break;
            case "height": member.mHeight = text; member.mHeightKey = key; break;
            case "occupation": member.mIndustry = text; member.mIndustryKey = key; break;
            case "salary": member.mSalary = text; member.mSalaryKey = key; break;
            case "educationLevel": member.mEducationLevel = text; member.mEducationLevelKey = key; break;
            case "religion": member.mReligion = text; member.mReligionKey = key; break;
            case "smoke": member.mSmoke = text; member.mSmokeKey = key; break;
            case "personality": member.mPersonality = text; member.mPersonalityKey = key; break;
            case "interest": member.mInterest = text; member.mInterestKey = key; break;
            case "language": member.mLanguage = text; member.mLanguageKey = key; break;
        }
    }

    private void showMember(Member member) {
        // A null member leaves the screen as it was, for example when a load for another member
        // returned none.
        if (member == null) return;
        // Remembered for the chat button, which passes the shown photo, name and age.
        mShownMember = member;

        String name = isBlank(member.mName) ? "" : member.mName;
        // Name "A" and age "28" show as "A, 28"; a blank age shows the name alone.
        tvName.setText(isBlank(member.mAge) ? name : name + ", " + member.mAge);
        if (!mIsMyProfile) {
            ((TextView) findViewById(R.id.my_toolbar_title)).setText(name);
        }

        // All rows are rebuilt from FIELDS on each call, so a redraw after an edit replaces old
        // texts and listeners together.
        llFields.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < FIELDS.length; i++) {
            final String field = FIELDS[i];
            View row = inflater.inflate(R.layout.layout_profile_field_row, llFields, false);
            String text = getFieldText(member, field);
            ((TextView) row.findViewById(R.id.tvFieldTitle)).setText(FIELD_TITLES[i]);
            ((TextView) row.findViewById(R.id.tvFieldValue)).setText(isBlank(text) ? getResources().getString(R.string.not_disclosed) : text);
            row.setTag(field);
            // In the own profile every row except horoscope opens an editor; other members' rows
            // get no click listener.
            if (mIsMyProfile && !field.equals("horoscope")) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // field is final per loop pass, so each listener keeps its own row's name.
                        editField(field);
                    }
                });
            }
            llFields.addView(row);
        }

        if (!mIsMyProfile) {
            // A liked member cannot be liked again, so the button stays disabled and shows the
            // liked text.
            btnLike.setEnabled(!member.mIsLiked);
            btnLike.setText(member.mIsLiked ? R.string.profile_liked : R.string.profile_like);
            btnBookmark.setText(member.mIsBookmarked ? R.string.profile_remove_bookmark : R.string.profile_bookmark);
        }
    }

    private void showLatestBlog() {
        // A post without a key counts as no post and hides the section.
        boolean hasBlog = mLatestBlog != null && !isBlank(mLatestBlog.mPkey);
        llLatestBlog.setVisibility(hasBlog ? View.VISIBLE : View.GONE);
        if (hasBlog) {
            tvLatestBlog.setText(isBlank(mLatestBlog.mBlogContent) ? "" : mLatestBlog.mBlogContent);
        }
    }
    //endregion

    //region Edit mode
    private void editField(String field) {
        // Edits always start from the cached own member, not from mShownMember.
        Member me = AppGlobal.mMember();
        Intent intent;
        switch (field) {
            case "name":
                // Name and intro share one editor: valName picks which, and the new text returns
                // as typeVal under separate request codes.
                intent = new Intent(this, ProfileTextEditActivity.class);
                intent.putExtra("valName", "name");
                intent.putExtra("displayVal", me.mName);
                intent.putExtra("tempVal", me.mTempName);
                intent.putExtra("valApproved", me.mNameApproved);
                startActivityForResult(intent, REQUEST_EDIT_NAME);
                return;
            case "profile":
                intent = new Intent(this, ProfileTextEditActivity.class);
                intent.putExtra("valName", "intro");
                intent.putExtra("displayVal", me.mInfo);
                intent.putExtra("tempVal", me.mTempProfile);
                intent.putExtra("valApproved", me.mProfileApproved);
                startActivityForResult(intent, REQUEST_EDIT_INTRO);
                return;
            // All three criteria rows open the same screen with every bound and its key, so a
            // change made there can touch all three rows.
            case "loverCriteria":
            case "ageRange":
            case "heightRange":
                intent = new Intent(this, LoverCriteriaActivity.class);
                intent.putExtra("ageFrom", me.mAgeFrom);
                intent.putExtra("ageFromKey", me.mAgeFromKey);
                intent.putExtra("ageTo", me.mAgeTo);
                intent.putExtra("ageToKey", me.mAgeToKey);
                intent.putExtra("heightFrom", me.mHeightFrom);
                intent.putExtra("heightFromKey", me.mHeightFromKey);
                intent.putExtra("heightTo", me.mHeightTo);
                intent.putExtra("heightToKey", me.mHeightToKey);
                intent.putExtra("loverCriteria", me.mLoverCriteria);
                intent.putExtra("loverCriteriaKey", me.mLoverCriteriaKey);
                startActivityForResult(intent, REQUEST_LOVER_CRITERIA);
                return;
            default:
                // Every other editable row is a choice field. Its FIELDS name doubles as the type
                // list name, and the chosen key or keys go in as typeKey, empty when unset.
                intent = new Intent(this, TypeSelectionActivity.class);
                intent.putExtra("typeName", field);
                String key = getFieldKey(me, field);
                intent.putExtra("typeKey", isBlank(key) ? "" : key);
                // The title is looked up by position in FIELDS so the picker's title matches the
                // row title.
                intent.putExtra("typeTitle", getResources().getString(FIELD_TITLES[indexOfField(field)]));
                startActivityForResult(intent, REQUEST_SELECT_TYPE);
        }
    }

    /**
     * Linear lookup into FIELDS; an unknown name falls back to index 0, the name title.
     */
    private static int indexOfField(String field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i].equals(field)) return i;
        }
        return 0;
    }

    /** Posts one field (value: the text, or the choice key(s)) and applies it to the own profile once saved. */
    private void saveField(final String field, final String text, final String value) {
        // Each save creates its own MemberRequest with an anonymous delegate that captures field,
        // text and value for its success callback.
        progressLayout.setVisibility(View.VISIBLE);

        MemberRequest request = new MemberRequest(this);
        request.mUpdateDelegate = new MemberRequest.UpdateMemberDetailDelegate() {
            @Override
            public void didMemberRequest_UpdateMemberDetailFinished() {
                progressLayout.setVisibility(View.GONE);
                // Only after the server accepts is the change written into AppGlobal.mMember(),
                // stored and redrawn; on error the cached member stays unchanged.
                setFieldValue(AppGlobal.mMember(), field, text, value);
                Member.SaveProfile(MemberProfileActivity.this, AppGlobal.mMember());
                showMember(AppGlobal.mMember());
            }

            @Override
            public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int action, String message, ETConnection.ConnectionErrorType type, int responseCode) {
                progressLayout.setVisibility(View.GONE);
                showError(request, action, message, type, responseCode, null);
            }
        };
        // The server gets the key for choice fields and the text for name and intro, as
        // onActivityResult passes them in.
        request.updateMemberDetail(field, value);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled editors and pickers do nothing, and data is only read on RESULT_OK.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_EDIT_NAME:
            case REQUEST_EDIT_INTRO: {
                String text = data.getStringExtra("typeVal");
                String field = requestCode == REQUEST_EDIT_NAME ? "name" : "profile";
                // For name and intro, the text is both the shown value and the posted value.
                saveField(field, text, text);
                break;
            }
            case REQUEST_SELECT_TYPE: {
                String field = data.getStringExtra("typeName");
                String text = data.getStringExtra("typeVal");
                String key = data.getStringExtra("typeKey");
                // Needs both the type name and the key; the text may still be null and is then
                // stored as the shown value.
                if (field != null && key != null) {
                    saveField(field, text, key);
                }
                break;
            }
            case REQUEST_LOVER_CRITERIA:
                // LoverCriteriaActivity has saved the criteria and updated the own profile.
                showMember(AppGlobal.mMember());
                break;
            case REQUEST_REPORT: {
                String reasonKey = data.getStringExtra("typeKey");
                // Only a non-empty reason key sends anything.
                if (reasonKey != null && !reasonKey.isEmpty()) {
                    // The notification goes out when the report is sent, before the server
                    // answers.
                    NotificationCenter.singleton().postNotification(null, NotificationCenter.NotificationID.MEMBER_REPORT, mUserKey);
                    mReportUserRequest.addReportUser(mUserKey, reasonKey);
                }
                break;
            }
        }
    }
    //endregion

    private void showError(ConnectionBase request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode, DialogInterface.OnClickListener listener) {
        // When the error forces a new login, no alert is shown here.
        if (GeneralHelper.isForceReLogin(this, errorType))
            return;

        // Builds the message text from the error type and response; the alert offers only confirm,
        // with the given listener or none.
        String errMsg = AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, requestType, responseCode);
        AppGlobal.showAlertConfirmOnly(this, errMsg, listener);
    }

    private class BtnListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == btnLike) {
                // Ignored until the server profile has loaded. The button stays disabled until
                // YesNoHelper reports a result for this member.
                if (mMemberData == null) return;
                btnLike.setEnabled(false);
                YesNoHelper.getSharedHelper(MemberProfileActivity.this).addYesNo(mMemberData, true, false);
            } else if (v == btnChat) {
                // Chat works even before the load finishes, using the pre-shown member or empty
                // strings.
                Member member = mShownMember;
                Intent intent = new Intent(MemberProfileActivity.this, ChatDetailActivity.class);
                intent.putExtra("memberKey", mUserKey);
                intent.putExtra("memberPhoto", member != null ? member.mPhoto : "");
                intent.putExtra("memberName", member != null ? member.mName : "");
                intent.putExtra("memberAge", member != null ? member.mAge : "");
                intent.putExtra("randomKey", mRandomKey);
                startActivity(intent);
            } else if (v == btnBookmark) {
                if (mMemberData == null) return;
                // Disabled until a bookmark callback re-enables it, so a second tap cannot send
                // another toggle before the answer.
                btnBookmark.setEnabled(false);
                // The current flag picks add or remove, and the success callbacks flip it.
                if (mMemberData.mIsBookmarked) {
                    mBookMarkRequest.removeBookMark(mRandomKey);
                } else {
                    mBookMarkRequest.addBookMark(mRandomKey);
                }
            } else if (v == btnReport) {
                Intent intent = new Intent(MemberProfileActivity.this, TypeSelectionActivity.class);
                // The same type picker lists report reasons, and the chosen reason key returns
                // under REQUEST_REPORT.
                intent.putExtra("typeName", "reportuserreason");
                intent.putExtra("typeTitle", getResources().getString(R.string.action_report_user));
                startActivityForResult(intent, REQUEST_REPORT);
            } else if (v == btnDone) {
                // The server tells whether the profile is still locked.
                mCheckingLock = true;
                // A full reload: the load callback sees the flag and reads the returned lock
                // state.
                loadProfile();
            } else if (v == llLatestBlog) {
                // The member's posts (BlogActivity shows the bell page without "mtype").
                Intent intent = new Intent(MemberProfileActivity.this, BlogActivity.class);
                intent.putExtra("memberKey", mUserKey);
                intent.putExtra("randomKey", mRandomKey);
                intent.putExtra("mtype", "own");
                startActivity(intent);
            }
        }
    }

    //region GroupedApiRequest.Delegate
    @Override
    public void didGroupedApiRequestGetMemberProfileFinished(String message, Member member, Member edit, Blog blog, ArrayList<Photo> photos) {
        // Runs for both the first load and the Done check.
        progressLayout.setVisibility(View.GONE);

        if (mIsMyProfile) {
            // The view data brings the shown texts and the edit data the keys of the choices.
            if (member != null)
                AppGlobal.mMember().setProfileInfo(member, Member.SET_PROFILE_ACTION_VIEW_PROFILE);
            if (edit != null)
                AppGlobal.mMember().setProfileInfo(edit, Member.SET_PROFILE_ACTION_EDIT_PROFILE);
            // Both parts are merged into the cached own member before it is stored, so later edits
            // start from the server's texts and keys.
            Member.SaveProfile(this, AppGlobal.mMember());
            mMemberData = AppGlobal.mMember();
        } else if (member != null) {
            // For another member, a null result keeps whatever mMemberData held, which is null on
            // the first load.
            mMemberData = member;
        }
        // A null mMemberData leaves the pre-shown member on screen.
        showMember(mMemberData);

        mLatestBlog = blog;
        showLatestBlog();

        // Refilled in place because the pager adapter reads this same object; a null list empties
        // the pager.
        mPhotos.clear();
        if (photos != null) {
            mPhotos.addAll(photos);
        }
        showPhotos();

        if (mCheckingLock) {
            mCheckingLock = false;
            // The lock flag comes from the view data; when none is returned, the profile counts as
            // unlocked.
            if (member != null && member.mLockInEditProfile) {
                AppGlobal.showAlertConfirmOnly(this, getResources().getString(R.string.profile_complete_required), null);
            } else {
                // The cached member is marked unlocked and stored before the screen leaves.
                AppGlobal.mMember().mLockInEditProfile = false;
                Member.SaveProfile(this, AppGlobal.mMember());

                Intent intent = new Intent(this, DemoActivity.class);
                // NEW_TASK with CLEAR_TASK drops the sign-up back stack, so Back cannot return to
                // this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void didGroupedApiRequestError(GroupedApiRequest sender, int groupedApiRequestType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        progressLayout.setVisibility(View.GONE);
        // A failed Done check is cancelled. Retry reloads without the flag, so Done must be tapped
        // again to continue.
        mCheckingLock = false;

        if (GeneralHelper.isForceReLogin(this, errorType))
            return;

        String errMsg = AppGlobal.showErrorMeesageWithType(this, message, errorType, this, sender, groupedApiRequestType, connectionResponseCode);
        // Retry reruns the same load; the first listener is null, so confirm only closes the
        // alert.
        AppGlobal.showAlertConfirmAndRetry(this, errMsg, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadProfile();
            }
        });
    }

    /**
     * This screen only starts the profile request, so the other grouped callbacks are empty.
     */
    @Override
    public void didGroupedApiRequestAfterLoginFinished(boolean isSuccess, String message, JSONObject resultDict) {
    }

    @Override
    public void didGroupedApiRequestReopenFinished(boolean isSuccess, String message, JSONObject resultDict) {
    }

    @Override
    public void didGroupedApiRequestCheckAutoLogin(String message, TokenInfo tokenInfo) {
    }
    //endregion

    //region BookMarkRequest.UpdateDelegate
    @Override
    public void didBookMarkRequest_AddFinished(String message) {
        // Re-enabled and flipped here, keeping the label in step with mMemberData for the next
        // tap.
        btnBookmark.setEnabled(true);
        mMemberData.mIsBookmarked = true;
        btnBookmark.setText(R.string.profile_remove_bookmark);
        // A blank server message falls back to the local text.
        Toast.makeText(this, isBlank(message) ? getResources().getString(R.string.bookmark_added) : message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didBookMarkRequest_RemoveFinished(String message) {
        btnBookmark.setEnabled(true);
        mMemberData.mIsBookmarked = false;
        btnBookmark.setText(R.string.profile_bookmark);
        // The bookmark list drops this member.
        NotificationCenter.singleton().postNotification(null, NotificationCenter.NotificationID.REMOVE_BOOKMARK, mUserKey);
        Toast.makeText(this, isBlank(message) ? getResources().getString(R.string.bookmark_removed) : message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didBookMarkRequest_Error(BookMarkRequest request, int connectionType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int responseCode) {
        // Re-enabled so the user can try again; the bookmark flag and label are left as they were.
        btnBookmark.setEnabled(true);
        showError(request, connectionType, errorMessage, connectionErrorType, responseCode, null);
    }
    //endregion

    //region ReportUserRequest.Delegate
    @Override
    public void didReportUserRequest_AddFinished(String message) {
        // The server's message is preferred, and a blank one uses the local success text.
        if (isBlank(message)) {
            message = getResources().getString(R.string.report_user_success_msg);
        }
        // The caller learns which member was reported (BlogFragment drops their posts).
        AppGlobal.showAlertConfirmOnly(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result is set only after the user confirms the alert, and the screen then
                // closes.
                Intent data = new Intent();
                data.putExtra("mReportMemberKey", mUserKey);
                // Echoes the caller's list position so it can find the entry; -1 when none was
                // passed.
                data.putExtra("position", mPosition);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * This screen never removes a report, so nothing happens here.
     */
    @Override
    public void didReportUserRequest_RemoveFinished(String message) {
    }

    @Override
    public void didReportUserRequest_Error(ReportUserRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
        // The report notification was already posted in onActivityResult; an error only shows an
        // alert.
        showError(request, requestType, message, errorType, responseCode, null);
    }
    //endregion

    //region YesNoHelper.YesNoHelperDelegate
    @Override
    public void YesNoHelperAddYesNo(String memberKey) {
    }

    @Override
    public void YesNoHelperAddYesNoFinished(Boolean isMatched, String memberKey) {
        // Results for other members are ignored, and isMatched is not read here.
        if (mMemberData == null || !mUserKey.equalsIgnoreCase(memberKey)) return;

        // Updates the model too, so a later showMember keeps the button disabled.
        mMemberData.mIsLiked = true;
        btnLike.setEnabled(false);
        btnLike.setText(R.string.profile_liked);
    }

    @Override
    public void YesNoHelperAddYesNoFail(String memberKey) {
        // Only a failure for this member re-enables the button so the user can like again; the
        // label stays as it was.
        if (!mUserKey.equalsIgnoreCase(memberKey)) return;

        btnLike.setEnabled(true);
    }
    //endregion
}
