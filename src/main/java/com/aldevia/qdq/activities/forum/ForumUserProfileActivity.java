/*
 * Shows a forum user's profile (name and picture) above a list that switches between that user's
 * posts, followers and followed users. onCreate reads the "profile" User extra, builds the
 * ListView with a header and a load-more footer, selects the posts section, and then calls
 * setupUser, which starts the first fetch. Each load method copies its page number, calls
 * WebService on a background thread and hands the JSON back to a complete method on the main
 * thread. The complete method replaces the list on page 0 or appends to it on later pages, then
 * refreshes the adapter. The active section is read from the selected state of the three section
 * buttons, which the scroll listener, the load-more logic and the adapter all check.
 */
package com.aldevia.qdq.activities.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.model.forum.ForumStory;
import com.aldevia.qdq.model.forum.ForumStoryList;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumUserProfileActivity extends BaseNavBarActivity {

    private ImageView userImage;
    private TextView userName, userSubTitle, postsButton, followingButton, followersButton;
    private User profile;
    /**
     * Holds posts in server order; the posts section draws them three per row, so row r covers
     * indices 3r to 3r+2.
     */
    private List<ForumPost> posts = new ArrayList<>();
    private View editProfileButton, selector;
    private List<User> following = new ArrayList<>(), followers = new ArrayList<>();
    private ListView listView;
    private ForumUserProfileAdapter adapter;

    /**
     * Zero-based page counters, one per section. Each is advanced before a load-more request and
     * stepped back if that request fails.
     */
    protected int currentPage = 0, followersPage = 0, followingPage = 0;
    /**
     * Set when a page comes back empty; the scroll listener then stops requesting that section
     * until a page-0 load clears the flag.
     */
    protected boolean hasNoMoreToLoad = false, hasNoMoreFollowersToLoad = false, hasNoMoreFollowingToLoad = false;
    /**
     * Progress bar inside the list footer. While it is visible it also blocks a second load-more
     * from starting before the first one completes.
     */
    private View loadMoreView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_user_profile);

        listView = (ListView) findViewById(R.id.ListView);

        adapter = new ForumUserProfileAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_forum_user_profile, null);
        // The header takes list position 0, so every adapter row sits one position lower in the
        // ListView; onItemClick subtracts one for this.
        listView.addHeaderView(header);

        setupInfiniteScroll();

        userName = (TextView) findViewById(R.id.ForumUserProfileUserName);
        userImage = (ImageView) findViewById(R.id.ForumUserProfileUserImage);
        userSubTitle = (TextView) findViewById(R.id.ForumUserProfileUserSubTitle);
        postsButton = (TextView) findViewById(R.id.ForumUserProfilePostsButton);
        followingButton = (TextView) findViewById(R.id.ForumUserProfileFollowingButton);
        followersButton = (TextView) findViewById(R.id.ForumUserProfileFollowersButton);
        followUnfollowButton = (Button) findViewById(R.id.ForumUserProfileFollowUnfollowButton);
        selector = findViewById(R.id.ForumUserProfileSelector);
        editProfileButton = findViewById(R.id.EditProfileButton);

        // Every later step reads this User, so callers must pass it under "profile".
        profile = (User) getIntent().getSerializableExtra("profile");

        // Posts must be the selected section before setupUser loads posts, because the adapter
        // picks its data and row layout from the selected button.
        selectSection(postsButton);
        setupUser();
    }

    /**
     * Opens registration in edit mode. When this screen comes back, onResume copies the edited
     * name and picture onto the profile.
     */
    public void editProfile(View v) {
        Intent intent = new Intent(this, ForumRegisterActivity.class);
        intent.putExtra("editingProfile", true);
        startActivity(intent);
    }

    private void setupInfiniteScroll() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.footer_listview_loadmore, null);
        loadMoreView = view.findViewById(R.id.progressBar);
        loadMoreView.setVisibility(View.GONE);

        listView.addFooterView(view);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Picks the exhausted flag for the active section; with followers selected, for
                // example, it reads hasNoMoreFollowersToLoad.
                boolean hasNoMore = postsButton.isSelected() ? hasNoMoreToLoad : followersButton.isSelected() ? hasNoMoreFollowersToLoad : hasNoMoreFollowingToLoad;

                // A scrollState of 0 is the idle state, so loading starts only after scrolling
                // stops. With 5 rows, getCount() - 1 is 4, and because the header holds list
                // position 0, the test passes once the fourth row is the last one visible.
                if (scrollState == 0 && listView.getLastVisiblePosition() >=
                        adapter.getCount() - 1 && !hasNoMore && loadMoreView.getVisibility() != View.VISIBLE) {
                    // The footer is shown before the request so the visibility check above blocks
                    // repeat requests; both complete methods hide it again.
                    loadMoreView.setVisibility(View.VISIBLE);
                    loadMorePosts();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    /**
     * The counter is incremented before the load, because each load method copies the current
     * counter into the page it requests.
     */
    private void loadMorePosts() {
        if (postsButton.isSelected()) {
            currentPage++;
            loadPosts();
        } else if (followersButton.isSelected()) {
            followersPage++;
            loadFollowers();
        } else {
            followingPage++;
            loadFollowing();
        }
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        // Tells the nav bar base class which button to highlight for this screen.
        return nav4Button;
    }

    /**
     * Stays false until the first onResume ends, so that resume does not repeat the posts load
     * setupUser already started.
     */
    private boolean resumedBefore = false;

    protected void onResume() {
        super.onResume();
        // Only on the signed-in user's own profile is the name and picture refreshed from the
        // global user, which picks up edits made in the edit screen.
        if (MyApplication.user != null && profile.getId() != null && profile.getId().equals(MyApplication.user.getId())) {
            profile.forumProfilePicture = MyApplication.user.forumProfilePicture;
            profile.forumDisplayName = MyApplication.user.forumDisplayName;
            userName.setText(profile.forumDisplayName);
            UserInterfaceUtils.safeSetImage(this, userImage, profile.forumProfilePicture, R.drawable.profile);
            // Back from another screen, the posts are fetched again from the first page, replacing
            // the list. The first resume follows onCreate's own load.
            if (resumedBefore) {
                currentPage = 0;
                loadPosts();
            }
        }
        resumedBefore = true;
    }

    private void setupUserOld() {
        userName.setText(profile.forumDisplayName);
        UserInterfaceUtils.safeSetImage(this, userImage, profile.forumProfilePicture, R.drawable.profile);
        userSubTitle.setText("");
        if (profile.memberSince != null) {
            // The subtitle shows only the join year, formatted with "yyyy".
            userSubTitle.setText("Warrior since " + UserInterfaceUtils.getSimpleDateFormat("yyyy").format(profile.memberSince));
        }

        editProfileButton.setVisibility(View.GONE);
        if (MyApplication.user != null && profile.getId() != null && profile.getId().equals(MyApplication.user.getId())) {
            editProfileButton.setVisibility(View.VISIBLE);
            selector.setVisibility(View.VISIBLE);
            followUnfollowButton.setVisibility(View.GONE);

            // On the user's own profile both follow lists are fetched from page 0 straight away.
            loadFollowers();
            loadFollowing();
        } else {
            selector.setVisibility(View.GONE);
            followUnfollowButton.setVisibility(View.VISIBLE);

            setupFollowUnfollow();
        }
        followUnfollowButton.setVisibility(View.GONE);
        loadPosts();
        loadStories();
    }

    private Button followUnfollowButton;

    /**
     * Fills the header from profile and starts the page-0 posts load. The edit button is shown
     * only on the signed-in user's own profile, while the follow button and the section selector
     * end up hidden in every case.
     */
    private void setupUser() {
        userName.setText(profile.forumDisplayName);
        UserInterfaceUtils.safeSetImage(this, userImage, profile.forumProfilePicture, R.drawable.profile);
        userSubTitle.setText("");
        editProfileButton.setVisibility(View.GONE);
        followUnfollowButton.setVisibility(View.VISIBLE);
        if (MyApplication.user != null && profile.getId() != null && profile.getId().equals(MyApplication.user.getId())) {
            editProfileButton.setVisibility(View.VISIBLE);
            followUnfollowButton.setVisibility(View.GONE);
        }

        followUnfollowButton.setVisibility(View.GONE);
        selector.setVisibility(View.GONE);

        setupFollowUnfollow();
        loadPosts();
    }

    private void setupFollowUnfollow() {
        boolean following = profile.forumFollowing;
        // The label shows the action a tap would take: "UNFOLLOW" when already following,
        // otherwise "FOLLOW".
        followUnfollowButton.setText(following ? "UNFOLLOW" : "FOLLOW");
    }

    /**
     * Requests the opposite of the current follow state on a background thread and posts the
     * result to the main looper. profile.forumFollowing changes only after the server reports
     * success.
     */
    public void followUnfollow(View view) {
        boolean follow = !profile.forumFollowing;

        Thread t = new Thread(new Runnable() {
            public void run() {
                final JSONObject results = WebService.getInstance().forumFollowUnfollowUser(ForumUserProfileActivity.this, profile.getId(), follow);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        completeFollowUnfollow(results, follow);
                    }
                });
            }
        });
        t.start();

    }

    private void completeFollowUnfollow(JSONObject results, boolean follow) {
        // A null result, or any code other than 1, leaves the flag and the label unchanged.
        if (results != null) {

            int code = results.optInt("code");
            if (code == 1) {
                profile.forumFollowing = follow;
                // These static flags ask the feed and home screens to reload, since following or
                // unfollowing changes what those screens show.
                ForumFeedActivity.LOAD_POSTS = true;
                ForumHomeActivity.LOAD_STORIES = true;
                setupFollowUnfollow();
            }

        }
    }

    public void showUserProfilePost(View v) {
        // The tag set in getView is a flat index into posts (row * 3 + column), so the bounds
        // check ignores indices past the end of the list.
        int index = (Integer) v.getTag();

        if (index >= 0 && index < posts.size()) {
            Intent intent = new Intent(this, UserInterfaceUtils.FORUM_POST_CLASS);
            intent.putExtra("post", posts.get(index));
            startActivity(intent);
        }
    }


    private void loadPosts() {

        // Only a first-page load shows the blocking progress dialog and clears the exhausted flag;
        // later pages rely on the footer spinner.
        if (currentPage == 0) {
            showProgress("Loading...");
            hasNoMoreToLoad = false;
        }

        // The page is fixed here so completeLoadPosts knows which page the reply belongs to, even
        // if currentPage changes while the request is running.
        final int page = currentPage;

        Thread t = new Thread(new Runnable() {
            public void run() {
                final JSONObject result = WebService.getInstance().forumGetPosts(ForumUserProfileActivity.this, null, profile.getId(), null, page, null, false);


                ForumUserProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        completeLoadPosts(result, page);
                    }
                });
            }
        });

        t.start();
    }

    /**
     * Follows the same pattern as loadPosts, using followersPage and hasNoMoreFollowersToLoad and
     * reading the "followers" array.
     */
    private void loadFollowers() {

        if (followersPage == 0) {
            showProgress("Loading...");
            hasNoMoreFollowersToLoad = false;
        }

        final int page = followersPage;

        Thread t = new Thread(new Runnable() {
            public void run() {
                final JSONObject result = WebService.getInstance().forumGetFollowers(ForumUserProfileActivity.this, profile.getId(), page);


                ForumUserProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        completeLoadFollowingFollowers(result, page, false);
                    }
                });
            }
        });

        t.start();
    }

    /**
     * Same pattern again for followed users, using followingPage and reading the "following"
     * array.
     */
    private void loadFollowing() {

        if (followingPage == 0) {
            showProgress("Loading...");
            hasNoMoreFollowingToLoad = false;
        }

        final int page = followingPage;

        Thread t = new Thread(new Runnable() {
            public void run() {
                final JSONObject result = WebService.getInstance().forumGetFollowing(ForumUserProfileActivity.this, profile.getId(), page);


                ForumUserProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        completeLoadFollowingFollowers(result, page, true);
                    }
                });
            }
        });

        t.start();
    }

    private void completeLoadPosts(JSONObject results, int page) {
        hideProgress();
        loadMoreView.setVisibility(View.GONE);
        // Rolls back a failed load-more. If page 2 fails while currentPage is still 2, it returns
        // to 1 so the next idle scroll retries page 2. The page == currentPage test keeps an old
        // reply from undoing a newer counter.
        if ((results == null || results.optInt("code") != 1) && page > 0 && page == currentPage) {
            currentPage--;
        }
        if (results != null) {

            int code = results.optInt("code");

            if (code == 1) {
                List<ForumPost> array = new ArrayList<>();

                JSONArray jsonArray = results.optJSONArray("posts");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ForumPost post = new ForumPost(jsonObject);

                            // Each post is stamped with this profile's author details, so posts
                            // shown here carry the profile's name and picture whatever their JSON
                            // held.
                            post.authorImage = profile.forumProfilePicture;
                            post.authorUsername = profile.forumDisplayName;
                            post.authorId = profile.getId();
                            post.authorMemberSince = profile.memberSince;

                            array.add(post);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                //load more
                if (array.size() == 0) {
                    // Only an empty page ends paging; a short but non-empty page still allows
                    // another request.
                    hasNoMoreToLoad = true;
                }

                if (page == 0) {
                    // Page 0 replaces the list, as the refresh from onResume does, while later
                    // pages are appended.
                    posts = array;
                } else {
                    posts.addAll(array);
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The following flag chooses the counter, the JSON key, the exhausted flag and the target
     * list; the rollback rule matches completeLoadPosts but applies per section.
     */
    private void completeLoadFollowingFollowers(JSONObject results, int page, boolean following) {
        hideProgress();
        loadMoreView.setVisibility(View.GONE);
        if ((results == null || results.optInt("code") != 1) && page > 0) {
            if (following && page == followingPage) {
                followingPage--;
            } else if (!following && page == followersPage) {
                followersPage--;
            }
        }
        if (results != null) {

            int code = results.optInt("code");

            if (code == 1) {
                List<User> array = new ArrayList<>();

                JSONArray jsonArray = results.optJSONArray(following ? "following" : "followers");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            User user = new User();
                            // optString returns "" for a missing key and optBoolean returns false,
                            // so an incomplete entry still becomes a User with a blank name, no
                            // picture and not followed.
                            user.forumProfilePicture = jsonObject.optString("profile_picture");
                            user.forumDisplayName = jsonObject.optString("display_name");
                            user.setId(jsonObject.optString("id"));
                            user.forumFollowing = jsonObject.optBoolean("following");

                            array.add(user);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                //load more
                if (array.size() == 0) {
                    if (following) {
                        hasNoMoreFollowingToLoad = true;
                    } else {
                        hasNoMoreFollowersToLoad = true;
                    }
                }


                if (page == 0) {
                    if (following) {
                        this.following = array;
                    } else {
                        this.followers = array;
                    }
                } else {
                    if (following) {
                        this.following.addAll(array);
                    } else {
                        this.followers.addAll(array);
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks exactly one of the three buttons as selected, giving it black text on the pink rounded
     * background and leaving the others white with no background. The adapter then rebuilds from
     * the newly selected list.
     */
    public void selectSection(View view) {
        TextView[] views = new TextView[]{postsButton, followersButton, followingButton};

        for (int i = 0; i < views.length; i++) {
            TextView v = views[i];

            v.setSelected(view == v);

            v.setTextColor(v.isSelected() ? Color.BLACK : Color.WHITE);
            v.setBackground(null);

            if (v.isSelected()) {
                v.setBackgroundResource(R.drawable.rounded_5_pink);
            }
        }

        adapter.notifyDataSetChanged();
    }


    /*********************************
     * Stories
     ********************************/

    private ForumStoryList forumStoryList = new ForumStoryList();
    private void loadStories() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Requests the first page of stories for this profile's id and passes a successful
                // reply to completeLoadStories.
                final JSONObject results = WebService.getInstance().forumGetStories(ForumUserProfileActivity.this, null, profile.getId(), null, 0);

                ForumUserProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        completeLoadStories(results);
                    }
                });
            }
        });

        t.start();

    }

    private void completeLoadStories(JSONObject results) {
        if (results != null) {
            int code = results.optInt("code");
            if (code == 1) {
                // A successful reply replaces the whole story list; any other reply keeps the
                // previous one.
                forumStoryList = new ForumStoryList(results);

                setupForumStories();
            }
        }
    }

    /**
     * Opens the story viewer at the first story with all stories attached; it does nothing when
     * there are no stories.
     */
    public void showForumStories(View v) {
        List<ForumStory> allStories = forumStoryList.getAllStories();
        if (allStories.size() > 0) {
            Intent intent = new Intent(this, ForumStoryActivity.class);
            intent.putExtra("index", 0);
            intent.putExtra("stories", (Serializable) allStories);
            startActivity(intent);
        }
    }

    private void setupForumStories() {

    }


    /**
     * One adapter serves all three sections. Data, row count and row layout all depend on which
     * section button is selected, which is why selectSection calls notifyDataSetChanged after
     * switching.
     */
    private class ForumUserProfileAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        protected LayoutInflater inflater;

        public ForumUserProfileAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        private List getArray() {
            // The ListView may query the adapter before onCreate has looked up postsButton; in
            // that case posts are used.
            if (postsButton == null) {
                return posts;
            }

            return postsButton.isSelected() ? posts : followersButton.isSelected() ? followers : following;
        }

        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Taps on rows in the posts section do nothing here; follower and following rows open
            // another profile screen for the tapped user.
            if (postsButton.isSelected() == false) {
                // account for the list header
                position--;

                List list = followers;
                if (followingButton.isSelected()) {
                    list = following;
                }

                if (position >= 0 && position < list.size()) {
                    Intent intent = new Intent(ForumUserProfileActivity.this, ForumUserProfileActivity.class);
                    intent.putExtra("profile", (Serializable) (list.get(position)));
                    startActivity(intent);
                }
            }
        }

        public int getCount() {
            // posts are shown three per row
            return postsButton != null && postsButton.isSelected() ? (int) Math.ceil(posts.size() / 3.0) : getArray().size();
        }

        public Object getItem(int i) {
            return getArray().get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public int getViewTypeCount() {
            // The two view types keep a recycled three-image posts row from being handed back for
            // a user row, and the other way round.
            return 2;
        }

        public int getItemViewType(int position) {
            // Type 0 is a row of three posts, type 1 a single user row.
            return postsButton.isSelected() ? 0 : 1;
        }

        public View getView(int position, View view, ViewGroup parent) {
            boolean posts = postsButton.isSelected();
            if (posts) {
                if (view == null) {
                    view = inflater.inflate(R.layout.row_user_profile_posts, parent, false);
                }

                ImageView post1 = (ImageView) view.findViewById(R.id.ForumUserProfileRowPost1);
                ImageView post2 = (ImageView) view.findViewById(R.id.ForumUserProfileRowPost2);
                ImageView post3 = (ImageView) view.findViewById(R.id.ForumUserProfileRowPost3);

                // Row 2, for example, covers post indices 6, 7 and 8.
                int index1 = position * 3;
                int index2 = index1 + 1;
                int index3 = index1 + 2;
                post1.setTag(index1);
                post2.setTag(index2);
                post3.setTag(index3);

                View post2Container = view.findViewById(R.id.ForumUserProfileRowPost2Container), post3Container = view.findViewById(R.id.ForumUserProfileRowPost3Container);

                // Because getCount rounds up, the first cell of every row has a post, so index1 is
                // always within the list.
                ForumPost forumPost = (ForumPost) ForumUserProfileActivity.this.posts.get(index1);

                // A recycled row may still show the previous row's pictures, so all three images
                // are cleared before the new ones load.
                post1.setImageBitmap(null);
                post2.setImageBitmap(null);
                post3.setImageBitmap(null);

                // Cells 2 and 3 start invisible, keeping their space, and are shown only when a
                // post exists. With 7 posts, row 2 shows only its first cell.
                post2Container.setVisibility(View.INVISIBLE);
                post3Container.setVisibility(View.INVISIBLE);

                UserInterfaceUtils.safeSetImage(ForumUserProfileActivity.this, post1, forumPost.image);
                // A post with no image shows the placeholder drawable.
                if (UserInterfaceUtils.isBlank(forumPost.image)) {
                    post1.setImageResource(R.drawable.blank_forum_post_placeholder);
                }


                if (ForumUserProfileActivity.this.posts.size() > index2) {
                    post2Container.setVisibility(View.VISIBLE);

                    forumPost = (ForumPost) ForumUserProfileActivity.this.posts.get(index2);
                    UserInterfaceUtils.safeSetImage(ForumUserProfileActivity.this, post2, forumPost.image);
                    if (UserInterfaceUtils.isBlank(forumPost.image)) {
                        post2.setImageResource(R.drawable.blank_forum_post_placeholder);
                    }
                }

                if (ForumUserProfileActivity.this.posts.size() > index3) {
                    post3Container.setVisibility(View.VISIBLE);

                    forumPost = (ForumPost) ForumUserProfileActivity.this.posts.get(index3);
                    UserInterfaceUtils.safeSetImage(ForumUserProfileActivity.this, post3, forumPost.image);
                    if (UserInterfaceUtils.isBlank(forumPost.image)) {
                        post3.setImageResource(R.drawable.blank_forum_post_placeholder);
                    }
                }

            } else {
                if (view == null) {
                    view = inflater.inflate(R.layout.row_user_profile_followers, parent, false);
                }

                User user = (User) getArray().get(position);

                TextView title = (TextView) view.findViewById(R.id.ForumUserProfileRowTitle);
                TextView subTitle = (TextView) view.findViewById(R.id.ForumUserProfileRowFollowers);
                ImageView profilePic = (ImageView) view.findViewById(R.id.ForumUserProfileRowImage);

                title.setText(user.forumDisplayName);
                UserInterfaceUtils.safeSetImage(ForumUserProfileActivity.this, profilePic, user.forumProfilePicture);
                // The subtitle is cleared so a recycled row does not keep old text.
                subTitle.setText("");

            }

            return view;
        }
    }
}
