/*
 * Shows a paged forum feed of posts, or in search mode either posts or user accounts, fetched from
 * the web service. onCreate reads an optional category and search text from the intent and builds
 * the list with its header, load-more footer and adapter, while onResume starts the first page-0
 * load whenever the static LOAD_POSTS flag is set. loadPosts snapshots the tab, query and page,
 * calls the service on a background thread and hands the JSON back on the UI thread to
 * completeLoadPosts or completeLoadUsers, which replace the adapter's list for page 0 or append
 * for later pages. A generation counter, bumped on each page-0 load, drops replies to earlier
 * searches or tab switches. The inner adapter reads the accounts button's selected state on every
 * call, so that state decides row count, layout and click targets across the whole activity.
 */
package com.aldevia.qdq.activities.forum.redesign;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.forum.ForumCreatePostActivity;
import com.aldevia.qdq.activities.forum.ForumReportPostActivity;
import com.aldevia.qdq.activities.forum.ForumUserProfileActivity;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.model.forum.ForumCategory;
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumPostsListActivity extends BaseNavBarActivity implements View.OnKeyListener, TextView.OnEditorActionListener {

    /**
     * Static, so it is shared by every instance of this activity. It is set in onCreate, cleared
     * after any successful (code 1) load, and read in onResume, which reloads page 0 only while it
     * is still true.
     */
    public static boolean LOAD_POSTS = true;
    boolean updating = false;
    private ForumFeedAdapter adapter;
    private TextView myTitleLabel;
    private ListView listView;

    private ForumCategory category;
    private String searchText;
    private User user;

    private TextView accountsButton;

    private TextView postsButton;
    private EditText searchEditText;
    protected View loadMoreView;
    /**
     * Zero-based page index sent to the service; loadMorePosts increments it before loading, and a
     * failed later page rolls it back.
     */
    protected int currentPage = 0;
    /**
     * Set when an appended page comes back empty or the service answers code 4; it stops
     * scroll-triggered loads until the next page-0 load clears it.
     */
    protected boolean hasNoMoreToLoad = false;
    /**
     * True from loadPosts until a completion handler runs; the scroll listener will not start
     * another request while it is set.
     */
    protected boolean loadingMore = false;
    /**
     * Bumped on each page-0 load and captured by every request; a result is applied only if its
     * captured value still matches. For example, searching "a" (generation 3) and then "b"
     * (generation 4) makes the late reply for "a" compare 3 with 4 and be dropped.
     */
    private int loadGeneration = 0;
    /**
     * Row background palette, cycled by adapter position for posts without an image.
     */
    private int[] colours = {-1868339, -6036389, -1034465, -2081629, -1498746, -1666868, -1741256, -9077274};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_posts_list);

        // Reset so the onResume that follows onCreate performs the first load; onCreate itself
        // never calls loadPosts.
        LOAD_POSTS = true;

        listView = (ListView) findViewById(R.id.ListView);

        // Both extras are optional; when they are absent, the fields stay null and the screen runs
        // as the plain feed.
        if (getIntent().getSerializableExtra("category") != null) {
            category = (ForumCategory) getIntent().getSerializableExtra("category");

        }

        if (getIntent().getSerializableExtra("searchText") != null) {
            searchText = (String) getIntent().getSerializableExtra("searchText");

        }

        accountsButton = (TextView) findViewById(R.id.ForumFeedAccounts);
        postsButton = (TextView) findViewById(R.id.ForumFeedPosts);
        searchEditText = (EditText) findViewById(R.id.ForumFeedSearchEditText);
        searchEditText.setOnKeyListener(this);
        searchEditText.setOnEditorActionListener(this);

        // With no search text, the tabs, search field and header bar are hidden, and since the
        // posts tab is selected below, the feed only ever shows posts.
        if (searchText == null) {
            accountsButton.setVisibility(View.GONE);
            postsButton.setVisibility(View.GONE);
            searchEditText.setVisibility(View.GONE);
            findViewById(R.id.HeaderBar).setVisibility(View.GONE);

        } else {
            findViewById(R.id.HeaderBar).setVisibility(View.VISIBLE);
            searchEditText.setText(searchText);
        }

        // The adapter starts empty and is filled by the completion handlers; it also serves as the
        // list's item click listener.
        adapter = this.new ForumFeedAdapter(this, new ArrayList<ForumPost>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        // Header
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.header_forum_posts_list, null);
        // The header occupies list position 0, which is why onItemClick subtracts one from the
        // clicked position.
        listView.addHeaderView(headerView);

        // Title precedence is search text, then category name, then "Feed"; each later check
        // overwrites the earlier one.
        myTitleLabel = (TextView) findViewById(R.id.Title);
        myTitleLabel.setText("Feed");
        if (category != null) {
            myTitleLabel.setText(category.name);

        }
        // A blank search text keeps the category or "Feed" title, even though the search UI is
        // still shown because searchText is non-null.
        if (UserInterfaceUtils.isNotBlank(searchText)) {
            myTitleLabel.setText(searchText);
        }

        setupInfiniteScroll();

        // The posts tab is selected before any load, so the adapter begins in posts mode; the call
        // below then paints both buttons to match.
        postsButton.setSelected(true);
        accountsButton.setSelected(false);
        setupPostsAccountsButtons();

        if (searchText != null) {
            findViewById(R.id.ForumFeedMainHeader).setVisibility(View.GONE);

        }
    }

    /**
     * Notifying first makes rows switch at once to the posts list already held, which stays on
     * screen until the page-0 reply replaces it.
     */
    public void selectPosts(View v) {
        postsButton.setSelected(true);
        accountsButton.setSelected(false);
        setupPostsAccountsButtons();
        adapter.notifyDataSetChanged();

        // Page 0 makes loadPosts bump the generation, so an in-flight reply for the other tab is
        // discarded.
        currentPage = 0;

        loadPosts();
    }

    /**
     * Mirror of selectPosts for the accounts tab; the accounts list already held shows until the
     * new page-0 reply arrives.
     */
    public void selectAccounts(View v) {
        postsButton.setSelected(false);
        accountsButton.setSelected(true);
        setupPostsAccountsButtons();
        adapter.notifyDataSetChanged();

        currentPage = 0;

        loadPosts();
    }

    /**
     * The selected button gets the darker background and black text, and the other gets the
     * lighter background and grey text.
     */
    private void setupPostsAccountsButtons() {
        for (TextView button : new TextView[] {postsButton, accountsButton}) {
            button.setBackgroundResource(button.isSelected() ? R.drawable.rounded_5_mid_light_pink : R.drawable.rounded_5_light_pink);
            button.setTextColor(button.isSelected() ? Color.BLACK : 0xffaaaaaa);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (LOAD_POSTS) {

            currentPage = 0;
            loadPosts();
        }
    }

    /**
     * The footer holds a progress bar that is shown only while a later page is loading; the
     * completion handlers hide it again.
     */
    private void setupInfiniteScroll() {
        LayoutInflater l = LayoutInflater.from(this);
        View view = l.inflate(R.layout.footer_listview_loadmore, null);
        loadMoreView = view.findViewById(R.id.progressBar);
        loadMoreView.setVisibility(View.GONE);
        listView.addFooterView(view);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // getCount excludes the header and footer, but getLastVisiblePosition counts
                    // them. With 10 items (header 0, items 1-10, footer 11), this fires once
                    // position 9, the ninth item, is visible. With an empty list it fires on every
                    // idle stop while no load is pending.
                    if ((listView.getLastVisiblePosition() >= (adapter.getCount() - 1))
                            && !hasNoMoreToLoad && !loadingMore) {
                        loadMoreView.setVisibility(View.VISIBLE);

                        loadMorePosts();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * The page is advanced before loading; if that page fails, the completion handler steps
     * currentPage back so the next scroll retries it.
     */
    private void loadMorePosts() {

        currentPage++;

        loadPosts();

    }

    /**
     * A page-0 load shows the progress dialog, re-enables paging and starts a new generation,
     * while later pages keep the generation so they append to the current list.
     */
    private void loadPosts() {

        if (currentPage == 0) {
            showProgress("Loading...");

            hasNoMoreToLoad = false;
            loadGeneration++;
        }
        loadingMore = true;

        // Query the web service
        final int page = currentPage;
        final int generation = loadGeneration;
        // These fields are read on the UI thread when loadPosts is called.
        final boolean accounts = accountsButton.isSelected();
        final String query = searchText;
        final String categoryId = category != null ? category.id : null;
        final String userId = user != null ? user.getId() : null;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The endpoint follows whichever tab was selected when loadPosts was called.
                if (accounts) {
                    // The network call runs off the UI thread, and only the UI-thread runnable
                    // below touches views or adapter state.
                    final JSONObject results = WebService.getInstance().forumSearchUsers(ForumPostsListActivity.this, query, page);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (generation == loadGeneration)
                                completeLoadUsers(results, page);
                        }
                    });

                } else {
                    // Posts are filtered by the captured category id, user id and query; userId is
                    // null when no user is set.
                    final JSONObject results = WebService.getInstance().forumGetPosts(ForumPostsListActivity.this, categoryId, userId, query, page, null, false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (generation == loadGeneration)
                                completeLoadPosts(results, page);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread. A failed later page rolls the page back: if page 3 returns null,
     * currentPage becomes 2, so the next scroll requests 3 again.
     */
    private void completeLoadPosts(JSONObject results, int page) {
        hideProgress();
        loadingMore = false;
        if (page > 0 && (results == null || results.optInt("code") != 1))
            currentPage = page - 1;

        loadMoreView.setVisibility(View.GONE);

        // A null result leaves the list as it is and shows no message.
        if (results != null) {
            if (results.optInt("code") == 1) {

                // Cleared only on success, so returning to this screen does not reload once a page
                // has loaded.
                LOAD_POSTS = false;

                // Authors arrive in a separate users array keyed by id; posts point at them
                // through user_id, and a post whose author is missing keeps whatever author fields
                // the ForumPost constructor set.
                Map<String, JSONObject> userMap = new HashMap<String, JSONObject>();
                JSONArray usersJson = results.optJSONArray("users");
                if (usersJson != null) {
                    for (int i = 0; i < usersJson.length(); i++) {
                        JSONObject userJson = usersJson.optJSONObject(i);
                        if (userJson != null)
                            userMap.put(userJson.optString("id"), userJson);
                    }
                }

                final List<ForumPost> newPosts = new ArrayList<ForumPost>();
                JSONArray postsJson = results.optJSONArray("posts");
                if (postsJson != null) {
                    for (int i = 0; i < postsJson.length(); i++) {
                        // A post that fails to parse is logged and skipped, and the rest of the
                        // page still shows.
                        try {

                            JSONObject jobj = postsJson.getJSONObject(i);
                            ForumPost forumPost = new ForumPost(jobj);

                            JSONObject userJson = userMap.get(jobj.optString("user_id"));
                            if (userJson != null) {
                                forumPost.authorImage = userJson.optString("profile_picture");
                                forumPost.authorUsername = userJson.optString("display_name");
                                forumPost.authorId = userJson.optString("id");
                                forumPost.authorFollowing = userJson.optBoolean("following", false);
                                if (userJson.has("member_since")) {
                                    // member_since is in seconds and Date takes milliseconds, so
                                    // 1,000,000,000 becomes 1,000,000,000,000.
                                    forumPost.authorMemberSince = new java.util.Date((long) userJson.optLong("member_since") * 1000);
                                }
                            }

                            newPosts.add(forumPost);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Page 0 replaces the list and marks its first post pinned, which getView paints
                // with the darker row colour.
                if (page == 0) {
                    if (!newPosts.isEmpty())
                        newPosts.get(0).pinned = true;

                    adapter.setPosts(newPosts);

                    if (newPosts.size() == 0)
                        UserInterfaceUtils.showToastMessage(this, "No posts found.");

                } else {
                    // Appends to the adapter's own list; setPosts then copies that list into a
                    // fresh one and refreshes the rows.
                    adapter.posts.addAll(newPosts);

                    adapter.setPosts(adapter.posts);

                    if (newPosts.size() == 0)
                        hasNoMoreToLoad = true;
                }

            } else if (results.optInt("code") == 4) {
                // Code 4 ends paging on any page, and on page 0 it only shows the toast, leaving
                // the current rows untouched.
                hasNoMoreToLoad = true;

                if (page == 0) {
                    UserInterfaceUtils.showToastMessage(this, "No posts found.");
                }
            } else if (results.optInt("code") == 503) {
                // A code 503 reply shows the server's title and explanation, with fixed fallback
                // text when either is blank.
                String title = results.optString("message");
                String msg = results.optString("explanation");

                UserInterfaceUtils.showAlertDialogMessage(this, UserInterfaceUtils.isBlank(title) ? "Forum disabled" : title, UserInterfaceUtils.isBlank(msg) ? "The forum is currently offline. Please check back later." : msg, "OK");
            }

        }
    }

    /**
     * Same flow as completeLoadPosts for the accounts tab: page rollback on failure, replace on
     * page 0, append later, with no pinning or author lookup.
     */
    private void completeLoadUsers(JSONObject results, int page) {
        hideProgress();
        loadingMore = false;
        if (page > 0 && (results == null || results.optInt("code") != 1))
            currentPage = page - 1;

        loadMoreView.setVisibility(View.GONE);

        if (results != null) {
            if (results.optInt("code") == 1) {

                LOAD_POSTS = false;

                final List<User> newUsers = new ArrayList<User>();
                JSONArray usersJson = results.optJSONArray("users");
                if (usersJson != null) {
                    for (int i = 0; i < usersJson.length(); i++) {
                        try {

                            JSONObject userJson = usersJson.getJSONObject(i);
                            // This local user shadows the activity's user field.
                            User user = new User();

                            user.forumProfilePicture = userJson.optString("profile_picture");
                            user.forumDisplayName = userJson.optString("display_name");
                            user.setId(userJson.optString("id"));
                            user.forumFollowing = userJson.optBoolean("following", false);

                            if (userJson.has("member_since"))
                                user.memberSince = new java.util.Date((long) userJson.optLong("member_since") * 1000);

                            newUsers.add(user);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Page 0 replaces the accounts list, and an empty first page only shows a toast.
                if (page == 0) {
                    adapter.setAccounts(newUsers);

                    if (newUsers.size() == 0)
                        UserInterfaceUtils.showToastMessage(this, "No accounts found.");

                } else {
                    adapter.accounts.addAll(newUsers);

                    adapter.setAccounts(adapter.accounts);

                    if (newUsers.size() == 0)
                        hasNoMoreToLoad = true;
                }

            } else if (results.optInt("code") == 4) {
                hasNoMoreToLoad = true;

                if (page == 0) {
                    UserInterfaceUtils.showToastMessage(this, "No accounts found.");
                }
            } else if (results.optInt("code") == 503) {
                String title = results.optString("message");
                String msg = results.optString("explanation");

                UserInterfaceUtils.showAlertDialogMessage(this, UserInterfaceUtils.isBlank(title) ? "Forum disabled" : title, UserInterfaceUtils.isBlank(msg) ? "The forum is currently offline. Please check back later." : msg, "OK");
            }

        }

    }

    /**
     * Opens the post editor; LOAD_POSTS is not changed here.
     */
    public void newPost(View view) {
        startActivity(new Intent(this, ForumCreatePostActivity.class));
    }

    /**
     * The profile comes from post.getProfile() rather than from the author fields filled in by
     * completeLoadPosts.
     */
    public void showAuthor(ForumPost post) {
        Intent intent = new Intent(ForumPostsListActivity.this, ForumUserProfileActivity.class);
        intent.putExtra("profile", post.getProfile());
        startActivity(intent);
    }

    public void reportPost(ForumPost post) {
        Intent intent = new Intent(ForumPostsListActivity.this, ForumReportPostActivity.class);
        intent.putExtra("post", post);
        startActivity(intent);
    }

    /**
     * Requests the opposite of the post's current like state and posts the reply to the main
     * looper for completePostLike.
     */
    private void likePost(ForumPost post) {
        final boolean like = !post.liked;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().postLike(ForumPostsListActivity.this, like, post.id);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completePostLike(results, post, like);
                    }
                });
            }
        }).start();

    }

    /**
     * On response code 1, it takes both the new state and the count from the reply; on code 4, it
     * sets only the state and keeps the count; any other code or a null reply leaves the post
     * unchanged.
     */
    private void completePostLike(JSONObject results, ForumPost post, boolean like) {

        if (results != null) {
            if (results.optInt("responseCode") == 1) {

                post.liked = like;
                post.likes = results.optInt("propertyLikeCount");

                adapter.notifyDataSetChanged();

            } else if (results.optInt("responseCode") == 4) {
                post.liked = like;

                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * The tag holds the adapter position set in getView, which has no header offset, so it indexes
     * posts directly.
     */
    public void showAuthor(View view) {
        int index = (int) view.getTag();

        showAuthor(adapter.posts.get(index));
    }

    /**
     * Reads the same adapter-position tag as showAuthor to find the post to report.
     */
    public void showReportPost(View view) {
        Intent intent = new Intent(ForumPostsListActivity.this, ForumReportPostActivity.class);

        int index = (int) view.getTag();

        intent.putExtra("post", adapter.posts.get(index));
        startActivity(intent);
    }

    /**
     * Opens the post screen for the tagged post; addComment reads the same tag as the other row
     * buttons.
     */
    public void addComment(View view) {
        Intent intent = new Intent(ForumPostsListActivity.this, UserInterfaceUtils.FORUM_POST_CLASS);

        int index = (int) view.getTag();

        intent.putExtra("post", adapter.posts.get(index));
        startActivity(intent);
    }

    /**
     * Highlights nav4Button in the inherited navigation bar.
     */
    @Override
    protected ImageButton getButtonToHighlight() {
        return nav4Button;

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Every Enter key event on the search field is consumed here, and key-down starts a search.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter key-up and other Enter actions are consumed without acting, so one press
            // searches once and the field never receives the Enter.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return true;

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            v.clearFocus();

            search();
            return true;
        }

        return false;
    }

    /**
     * With a key event, only key-down goes on; a soft-keyboard action arrives with a null event
     * and always goes on. Every call that reaches the end returns true, including actions that
     * start no search.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
            return false;

        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_NULL) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            v.clearFocus();

            search();
        }
        return true;
    }


    /**
     * Keeps the current tab and searches with whatever the field holds, even empty text, which
     * also becomes the title.
     */
    private void search() {

        // Reset page settings
        currentPage = 0;

        // Set search text
        searchText = searchEditText.getText().toString();

        myTitleLabel.setText(searchText);

        // Reload posts
        loadPosts();
    }


    /**
     * Holds both the posts and the accounts list; every method chooses between them by reading the
     * accounts button at call time, so that button must be set before the adapter is notified.
     */
    private class ForumFeedAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        protected LayoutInflater inflater;
        /**
         * Replaced by the constructor's list right away; setPosts later swaps in copies.
         */
        protected List<ForumPost> posts = new ArrayList<ForumPost>();
        protected List<User> accounts = new ArrayList<User>();
        /**
         * One listener shared by every like button; the button's tag is the post's index in posts.
         */
        private View.OnClickListener likeListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ForumPost post = posts.get((int) v.getTag());

                // Send to API
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The like state is read just before the request, and on success it is
                        // inverted, with the count moved by one. A liked post with 5 likes becomes
                        // unliked with 4.
                        boolean liked = post.liked;
                        int likes = post.likes;

                        // Call API
                        final JSONObject results = WebService.getInstance().forumAddRemoveLike(ForumPostsListActivity.this, post.id, liked);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Check result and update UI if needed
                                if (results != null && "1".equals(results.optString("code"))) {
                                    post.liked = !liked;
                                    post.likes += liked ? -1 : 1;

                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }).start();
            }
        };

        public ForumFeedAdapter(Context context, List<ForumPost> posts) {
            super();
            this.inflater = LayoutInflater.from(context);
            this.posts = posts;
        }

        @Override
        public int getCount() {
            // The row count follows the selected tab, so the tab must be switched before
            // notifyDataSetChanged for the counts to match the rows.
            return accountsButton.isSelected() ? accounts.size() : posts.size();
        }

        @Override
        public Object getItem(int position) {
            return accountsButton.isSelected() ? accounts.get(position) : posts.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled account rows and post rows apart, because they use
            // different layouts; getItemViewType returns the tab for every row.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return accountsButton.isSelected() ? 1 : 0;
        }

        @Override
        public long getItemId(int position) {
            return accountsButton.isSelected() ? position * 1000 : position;
        }

        /**
         * Copies into a new ArrayList, so later changes to the caller's list do not reach the
         * adapter until it is set again.
         */
        public void setPosts(final List<ForumPost> posts) {
            this.posts = new ArrayList<ForumPost>(posts);

            notifyDataSetChanged();
        }

        public void setAccounts(final List<User> accounts) {
            this.accounts = new ArrayList<User>(accounts);

            notifyDataSetChanged();
        }


        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            if (accountsButton.isSelected()) {
                View view = convertView;

                if (view == null)
                    view = inflater.inflate(R.layout.row_forum_feed_account, parent, false);


                User user = accounts.get(position);

                // Update UI
                TextView displayNameTextView = (TextView) view.findViewById(R.id.ForumRowAccountName);
                TextView initialsTextView = (TextView) view.findViewById(R.id.ForumRowAccountInitials);

                displayNameTextView.setText(user.forumDisplayName);

                ImageView imageView = (ImageView) view.findViewById(R.id.ForumRowAccountImage);
                // Clears any bitmap left from the row's previous use before safeSetImage is asked
                // for this user's picture.
                imageView.setImageBitmap(null);
                UserInterfaceUtils.safeSetImage(ForumPostsListActivity.this, imageView, user.forumProfilePicture);

                initialsTextView.setText(UserInterfaceUtils.getInitials(user.forumDisplayName));

                return view;

            } else {
                View view = convertView;

                if (view == null)
                    view = inflater.inflate(R.layout.row_forum_posts_list, parent, false);

                final ForumPost post = posts.get(position);

                TextView headerTitleTextView = (TextView) view.findViewById(R.id.ForumRowTitle);
                TextView textTextView = (TextView) view.findViewById(R.id.ForumRowPostText);
                TextView likesTextView = (TextView) view.findViewById(R.id.ForumRowLikes);
                TextView commentsTextView = (TextView) view.findViewById(R.id.ForumRowComments);
                View likesButton = view.findViewById(R.id.ForumRowLikeButton);
                // Rows are recycled, so every tag is reset on each bind; the tag values are
                // adapter positions read by the activity's click handlers.
                likesButton.setTag(position);
                likesButton.setOnClickListener(likeListener);
                ImageView likesImageView = (ImageView) view.findViewById(R.id.ForumRowLikeImage);
                likesImageView.setImageResource(post.liked ? R.drawable.favourite_icon : R.drawable.favourite_icon_off);
                View commentsButton = view.findViewById(R.id.ForumRowCommentButton);
                commentsButton.setTag(position);
                // INVISIBLE rather than GONE keeps the row layout the same whether or not replies
                // are open.
                commentsButton.setVisibility(post.acceptingReplies ? View.VISIBLE : View.INVISIBLE);
                commentsTextView.setText("" + post.repliesCount);
                ImageView authorImageView = (ImageView) view.findViewById(R.id.ForumRowAuthorImage);
                TextView authorTextView = (TextView) view.findViewById(R.id.ForumRowAuthorName);
                authorTextView.setText(post.authorUsername);
                TextView dateTextView = (TextView) view.findViewById(R.id.ForumRowDate);

                // Both this line and the time-ago text below need datePublished to be non-null.
                dateTextView.setText(UserInterfaceUtils.localUserDateFormatter.format(post.datePublished));

                view.findViewById(R.id.ForumRowAuthorImageContainer).setTag(position);
                authorTextView.setTag(position);

                ImageView postImageView = (ImageView) view.findViewById(R.id.ForumRowImage);
                ImageView spacerImageView = (ImageView) view.findViewById(R.id.Spacer);

                // Size the spacer to the image's aspect ratio
                if (post.imageWidth > 0 && post.imageHeight > 0) {
                    // Spacer height is list width minus the 40dp margin, times height over width.
                    // For an 800 by 600 image in a 1080px list, with convertDiptoPix(40) at 80,
                    // the height is (1080 - 80) * 0.75 = 750.
                    double ratio = ((double) post.imageHeight) / post.imageWidth;
                    double r = (listView.getWidth() - convertDiptoPix(40)) * ratio;

                    spacerImageView.setVisibility(View.INVISIBLE);
                    ViewGroup.LayoutParams params = spacerImageView.getLayoutParams();
                    params.height = (int) r;
                } else {
                    ViewGroup.LayoutParams params = spacerImageView.getLayoutParams();
                    params.height = 0;
                }

                authorImageView.setTag(position);

                TextView authorInitialsTextView = (TextView) view.findViewById(R.id.ForumRowAuthorInitials);
                TextView authorSubTitle = (TextView) view.findViewById(R.id.ForumRowAuthorSubTitle);
                // Elapsed time is passed in whole seconds; a post from 90 minutes ago gives 5400.
                authorSubTitle.setText(UserInterfaceUtils.timeAgoString((int) ((System.currentTimeMillis() - post.datePublished.getTime()) / 1000)));

                headerTitleTextView.setText(post.title);
                textTextView.setText(post.text);
                likesTextView.setText("" + post.likes);

                postImageView.setImageBitmap(null);

                UserInterfaceUtils.safeSetImage(ForumPostsListActivity.this, postImageView, post.image);

                // Colour follows the row position, so row 10 takes colours[2]; the chosen colour
                // is also stored on the post.
                int colour = colours[position % colours.length];
                post.postColour = colour;
                // A post without an image shows its colour as the image background, while one with
                // an image has the background cleared.
                if (UserInterfaceUtils.isBlank(post.image)) {
                    postImageView.setBackgroundColor(colour);
                } else {
                    postImageView.setBackground(null);
                }

                authorInitialsTextView.setText(UserInterfaceUtils.getInitials(post.authorUsername));

                authorImageView.setImageBitmap(null);
                UserInterfaceUtils.safeSetImage(ForumPostsListActivity.this, authorImageView, post.authorImage);

                // Only the pinned post, the first of a page-0 load, gets the darker background.
                view.findViewById(R.id.ForumRowContainer).setBackgroundColor(getResources().getColor(post.pinned ? R.color.qdqLightPink : R.color.qdqLightestPink));

                return view;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Skip the list header row
            position -= 1;

            if (accountsButton.isSelected()) {
                if (position >= 0 && position < accounts.size()) {
                    final User user = accounts.get(position);

                    Intent intent = new Intent(ForumPostsListActivity.this, ForumUserProfileActivity.class);
                    intent.putExtra("profile", user);
                    startActivity(intent);
                }
            } else {
                // The header gives -1 after the subtraction and the footer gives posts.size(); the
                // bounds check rejects both.
                if (position >= 0 && position < posts.size()) {
                    final ForumPost post = posts.get(position);

                    Intent intent = new Intent(ForumPostsListActivity.this, UserInterfaceUtils.FORUM_POST_CLASS);
                    intent.putExtra("post", post);
                    startActivity(intent);
                }
            }
        }


    }

}
