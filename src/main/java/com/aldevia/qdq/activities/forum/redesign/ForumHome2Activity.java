/*
 * Runs the forum home screen, which shows a grid of categories, a horizontal carousel of featured
 * posts, and a paged list of posts with pull-to-refresh, endless scrolling, a search box and a
 * sort dialog. Every network call runs on a plain background thread and hands its JSON back to the
 * UI thread. There the "posts" are turned into ForumPost objects, with author fields joined in
 * from a separate "users" array by id. The fields currentPage, loadingMore and hasNoMoreToLoad
 * coordinate paging between the scroll listener and the response handler. The static fields
 * LOAD_POSTS, FORUM_POST_TO_LOAD and FORUM_CATEGORY_TO_SHOW let onResume decide whether to reload
 * the list, open one post, or open one category.
 */
package com.aldevia.qdq.activities.forum.redesign;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.forum.ForumCreatePostActivity;
import com.aldevia.qdq.activities.forum.ForumUserProfileActivity;
import com.aldevia.qdq.model.forum.ForumCategory;
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the text, key, editor-action and refresh listener interfaces itself, so the search
 * box and swipe layout can register the activity directly; only the key and editor callbacks do
 * anything.
 */
public class ForumHome2Activity extends BaseNavBarActivity implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener, SwipeRefreshLayout.OnRefreshListener {

    private EditText searchText;
    private ListView categoryListView;
    private ListView postsListView;
    private ForumHomeCategoryAdapter categoryAdapter;
    private ForumHomePostsAdapter postsAdapter;
    private ForumHomeFeaturedAdapter featuredAdapter;
    /**
     * Keeps setup() from opening the pending category screen twice during one resume; onResume
     * clears it, and setup sets it when it starts that screen.
     */
    boolean pushed = false;
    private TextView sortText;

    /**
     * Id of a post to fetch and open on the next resume. It is static and public, so it can be set
     * before this screen resumes. completeLoadForumPost clears it as soon as any response arrives.
     */
    public static String FORUM_POST_TO_LOAD;

    /**
     * Progress bar inside the list footer; it is shown while a next page loads and hidden again in
     * completeLoadPosts.
     */
    protected View loadMoreView;
    /**
     * Zero-based page last requested. Page 0 replaces the list and higher pages append to it.
     * loadMorePosts raises it before a request, and completeLoadPosts rolls it back when that page
     * fails.
     */
    protected int currentPage = 0;
    /**
     * Set when a page comes back empty or with code 4, which stops the scroll listener asking for
     * more. Only a page-0 load in loadPosts clears it.
     */
    protected boolean hasNoMoreToLoad = false;
    /**
     * True from loadMorePosts until the matching response returns, so a second idle scroll at the
     * bottom cannot start an overlapping page request.
     */
    protected boolean loadingMore = false;

    /**
     * When true, onResume reloads page 0. onCreate sets it and a successful load clears it, so
     * coming back from another screen keeps the current list unless something sets the flag again.
     */
    public static boolean LOAD_POSTS = true;
    public static boolean LOAD_STORIES = true;

    private RecyclerView featuredRecyclerView;

    private TextView myTitleLabel;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Category id to open once categories are known. setup() compares it with each category id,
     * and it stays set until a match is found, so a later call can still open it.
     */
    public static String FORUM_CATEGORY_TO_SHOW;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_home2);
        postsListView = findViewById(R.id.PostsListView);
        // The posts adapter is subclassed here so that tapping a row starts the post screen with
        // the tapped post as the "post" extra; the base class's onItemClick does nothing.
        postsAdapter = new ForumHomePostsAdapter(this,new ArrayList<ForumPost>()) {
            @Override
            public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                // The list has a header view, so positions are offset by one
                int index = position - 1;
                // A tap on the header gives index -1 and a tap on the footer gives posts.size(),
                // so both are ignored; for example, with 10 posts the footer is at position 11,
                // which is index 10.
                if (index >= 0 && index < posts.size()) {
                    ForumPost post = posts.get(index);
                    Intent intent = new Intent(ForumHome2Activity.this, UserInterfaceUtils.FORUM_POST_CLASS);
                    intent.putExtra("post", post);
                    ForumHome2Activity.this.startActivity(intent);
                }
            }
        };
        postsListView.setAdapter(postsAdapter);
        // The same adapter object serves as the item click listener, so the override above
        // receives the taps.
        postsListView.setOnItemClickListener(postsAdapter);

        // The header becomes list position 0, which is why onItemClick and the scroll check both
        // have to allow for an offset of one.
        View headerView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header_forum_home2, null);
        postsListView.addHeaderView(headerView);
        sortText = (TextView) findViewById(R.id.ForumHomeSort);
        sortText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // chooseSort ignores its View argument, so passing null from this listener is
                // fine.
                chooseSort(null);
            }
        });
        searchText = findViewById(R.id.ForumHomeSearch);
        searchText.addTextChangedListener(this);
        searchText.setOnKeyListener(this);
        searchText.setOnEditorActionListener(this);
        categoryListView = (ListView)findViewById(R.id.ForumHomeCategoriesList);

        myTitleLabel = (TextView)findViewById(R.id.ForumHomeTitle);

        // Starts with no categories; onResume, setup and updated fill it later.
        categoryAdapter = new ForumHomeCategoryAdapter(this);
        categoryListView.setAdapter(categoryAdapter);


        // Must run after postsListView and postsAdapter exist, because it adds the footer to the
        // list and its listener reads both.
        setupInfiniteScroll();

        // Asks DataManager to refresh the categories; updated() is the hook that re-runs setup
        // with whatever list DataManager then holds.
        DataManager.getSharedInstance(this).updateForumCategories(this);
        // Forces the first resume of this instance to load page 0, even if an earlier instance
        // cleared the static flag.
        LOAD_POSTS = true;

        featuredRecyclerView = findViewById(R.id.ForumHomeFeaturedRecyclerView);
        // The carousel starts empty and is filled by completeLoadFeaturedPosts.
        featuredAdapter = setupAdapter(featuredRecyclerView, new ArrayList<ForumPost>(), R.layout.recylerview_forum_home_featured);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);



    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts paging from page 0. completeLoadPosts stops the spinner on
        // every outcome, including a null result.
        currentPage = 0;
        loadPosts();
    }


    /**
     * Builds the horizontal carousel and an adapter whose selectFeatured hook opens the chosen
     * post; the base hook is empty, so without this override taps would do nothing. The adapter is
     * returned so the caller can keep it for setFeatured.
     */
    private ForumHomeFeaturedAdapter setupAdapter(RecyclerView recyclerView, List<ForumPost> posts, int layout) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        ForumHomeFeaturedAdapter featuredAdapter = new ForumHomeFeaturedAdapter(this, posts, layout) {
            @Override
            protected void selectFeatured(ForumPost post) {
                // The post is null if a holder is tapped before onBindViewHolder has given it one.
                if (post != null) {

                    Intent intent = new Intent(ForumHome2Activity.this,UserInterfaceUtils.FORUM_POST_CLASS);
                    intent.putExtra("post", post);
                    ForumHome2Activity.this.startActivity(intent);
                }
            }
        };

        recyclerView.setAdapter(featuredAdapter);
        return featuredAdapter;
    }


    /**
     * Shows a two-option dialog and writes the chosen label into sortText. loadPosts later reads
     * that label to pick the server sort key, so the strings here must match the check in
     * loadPosts exactly.
     */
    public void chooseSort(View v) {

        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setTitle("Sort");
        final List<String> sorts = new ArrayList<>();
        sorts.add("Sort by most recent");
        sorts.add("Sort by most popular");
        final String[] options = new String[sorts.size()];
        for (int i = 0; i < sorts.size(); i++) {
            options[i] = sorts.get(i);
        }
        // Because the dialog is not cancelable, back and outside taps do not close it; only OK or
        // Cancel do. The -1 starts the dialog with no option checked.
        builder.setCancelable(false)
                .setSingleChoiceItems(options, -1, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // If OK is pressed with nothing chosen, the checked position is -1 and the
                        // range check skips the update.
                        int position = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        if (position >= 0 && position < options.length) {
                            String oldSort = sortText.getText().toString();
                            String newSort = sorts.get(position);
                            sortText.setText(newSort);
                            // Reloads only when the label changes; for example, picking "Sort by
                            // most recent" while that label already shows does nothing.
                            if (!newSort.equals(oldSort)) {
                                // Resets to page 0 so the newly ordered results replace the list
                                // instead of being appended.
                                currentPage = 0;
                                loadPosts();
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so a still-pending category can be opened again after returning to this screen.
        pushed = false;
        // Shows the cached categories at once; setup() then swaps in a copy and may open a pending
        // category.
        categoryAdapter.setItems(DataManager.getSharedInstance(this).forumCategories);
        setup();
        // The post is fetched off the UI thread, and completeLoadForumPost runs on the UI thread
        // to open it.
        if (FORUM_POST_TO_LOAD != null) {
            showProgress("Loading...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject results = WebService.getInstance().getForumPost(ForumHome2Activity.this,FORUM_POST_TO_LOAD);

                    ForumHome2Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completeLoadForumPost(results);
                        }
                    });
                }
            }).start();
        }
        // Reloads only when the flag asks for it, so the list and its pages survive returning from
        // a post screen.
        if (LOAD_POSTS ) {
            currentPage = 0;
            loadPosts();
        }
        // Featured posts are fetched on every resume, unlike the main list.
        loadFeaturedPosts();

    }


    /**
     * Requests currentPage on a background thread and passes the result to completeLoadPosts on
     * the UI thread. The page number is captured first, so the response is tied to the page that
     * was requested even if currentPage changes before it returns.
     */
    private void loadPosts() {
        // Only a fresh load shows the blocking progress and re-enables paging; later pages rely on
        // the footer spinner instead.
        if (currentPage == 0) {
            showProgress("Loading...");
            hasNoMoreToLoad = false;
        }
        final int page = currentPage;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sort = "most_recent";
                // Maps the visible label to the server sort key. Any other label, including the
                // layout's initial text, sends "most_recent".
                if ("Sort by most popular".equals(sortText.getText().toString())) sort = "most_popular";
                final JSONObject results = WebService.getInstance().forumGetPosts(ForumHome2Activity.this, null, null, null, page, sort, false);
                ForumHome2Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completeLoadPosts(results, page);
                    }
                });
            }
        }).start();
    }

    /**
     * Handles a page response: it clears spinners, rolls back a failed page, and then replaces or
     * appends posts for code 1, ends paging for code 4, or shows an offline alert for code 503.
     */
    private void completeLoadPosts(JSONObject results, int page) {
        // The spinners are cleared before any checks so they stop on every outcome, including a
        // null result.
        swipeRefreshLayout.setRefreshing(false);
        hideProgress();
        loadMoreView.setVisibility(View.GONE);
        if (page > 0) {
            loadingMore = false;
            // Example: a scroll raises currentPage from 2 to 3 and page 3 fails, so currentPage
            // goes back to 2 and the next idle scroll at the bottom asks for page 3 again. If a
            // refresh has reset currentPage to 0 in the meantime, nothing is rolled back.
            if (currentPage == page && (results == null || results.optInt("code") != 1)) {
                currentPage = page - 1;
            }
        }
        if (results != null) {
            if (results.optInt("code") == 1) {
                // Cleared only on success, so a failed load is tried again on the next resume.
                LOAD_POSTS = false;
                // Authors arrive once in "users" and are matched to posts by "user_id"; a post
                // with no matching user keeps whatever author fields ForumPost set.
                Map<String, JSONObject> userMap = new HashMap<>();
                JSONArray usersList = results.optJSONArray("users");
                if (usersList != null) {
                    for (int i = 0; i < usersList.length(); i++) {
                        JSONObject user = usersList.optJSONObject(i);
                        if (user != null) {
                            userMap.put(user.optString("id"), user);
                        }
                    }
                }

                List<ForumPost> newPosts = new ArrayList<ForumPost>();

                JSONArray postList = results.optJSONArray("posts");
                if (postList != null) {
                    for (int i = 0; i < postList.length(); i++) {
                        // A post that fails to parse is logged and skipped, and the remaining
                        // posts are still added.
                        try {
                            JSONObject userJSON = postList.getJSONObject(i);

                            ForumPost post = new ForumPost(userJSON);
                            JSONObject userData = userMap.get(userJSON.optString("user_id"));
                            if (userData != null) {
                                post.authorImage = userData.optString("profile_picture");
                                post.authorUsername = userData.optString("display_name");
                                post.authorId = userData.optString("id");
                                post.authorFollowing = userData.optBoolean("following", false);
                                if (userData.has("member_since")) {
                                    // member_since is treated as seconds and multiplied by 1000
                                    // for Date's milliseconds; for example, 1500 becomes
                                    // 1,500,000.
                                    post.authorMemberSince = new Date(userData.optLong("member_since") * 1000);
                                }
                            }
                            newPosts.add(post);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Page 0 replaces the list and marks its first post pinned, which getView draws
                // with the darker pink background.
                if (page == 0) {
                    if (!newPosts.isEmpty()) {
                        newPosts.get(0).pinned = true;
                    }
                    postsAdapter.setPosts(newPosts);
                    if (newPosts.size() == 0) {
                        UserInterfaceUtils.showToastMessage(ForumHome2Activity.this, "No posts found.");
                    }
                }
                else {
                    // Appends to the adapter's current list, and setPosts then copies it and
                    // redraws; an empty page marks the end so scrolling stops asking for more.
                    postsAdapter.posts.addAll(newPosts);
                    postsAdapter.setPosts(postsAdapter.posts);
                    if (newPosts.size() == 0) {
                        hasNoMoreToLoad = true;
                    }
                }

            }
            else if (results.optInt("code") == 4) {
                // Code 4 ends paging. On page 0 it also tells the user there are no posts and
                // leaves the existing rows in place.
                hasNoMoreToLoad = true;
                if (page == 0) {
                    UserInterfaceUtils.showToastMessage(ForumHome2Activity.this, "No posts found.");
                }
            }
            else if (results.optInt("code") == 503) {
                // Code 503 shows the server's message and explanation, falling back to fixed text
                // when either is blank; any other code is ignored.
                String message = results.optString("message");
                String description = results.optString("explanation");

                UserInterfaceUtils.showAlertDialogMessage(this, UserInterfaceUtils.isBlank(message) ? "Forum disabled" : message,
                        UserInterfaceUtils.isBlank(description) ? "The forum is currently offline. Please check back later." : description, "OK");

            }
        }

    }


    /**
     * Uses the same endpoint as the main list, always at page 0 with no sort and with true as the
     * last argument where loadPosts passes false; the result replaces the carousel.
     */
    private void loadFeaturedPosts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject results = WebService.getInstance().forumGetPosts(ForumHome2Activity.this, null, null, null, 0, null, true);
                ForumHome2Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completeLoadFeaturedPosts(results);
                    }
                });
            }
        }).start();
    }

    /**
     * Parses the response like completeLoadPosts but with no paging or pinning; a null result or
     * any code other than 1 leaves the carousel unchanged.
     */
    private void completeLoadFeaturedPosts(JSONObject results) {
        if (results != null) {
            if (results.optInt("code") == 1) {
                Map<String, JSONObject> userMap = new HashMap<>();
                JSONArray usersList = results.optJSONArray("users");
                if (usersList != null) {
                    for (int i = 0; i < usersList.length(); i++) {
                        JSONObject user = usersList.optJSONObject(i);
                        if (user != null) {
                            userMap.put(user.optString("id"), user);
                        }
                    }
                }

                List<ForumPost> newPosts = new ArrayList<ForumPost>();

                JSONArray postList = results.optJSONArray("posts");
                if (postList != null) {
                    for (int i = 0; i < postList.length(); i++) {
                        try {
                            JSONObject userJSON = postList.getJSONObject(i);

                            ForumPost post = new ForumPost(userJSON);
                            JSONObject userData = userMap.get(userJSON.optString("user_id"));
                            if (userData != null) {
                                post.authorImage = userData.optString("profile_picture");
                                post.authorUsername = userData.optString("display_name");
                                post.authorId = userData.optString("id");
                                post.authorFollowing = userData.optBoolean("following", false);
                                if (userData.has("member_since")) {
                                    post.authorMemberSince = new Date(userData.optLong("member_since") * 1000);
                                }
                            }
                            newPosts.add(post);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // setFeatured keeps this list object itself rather than a copy.
                featuredAdapter.setFeatured(newPosts);

            }
        }
    }


    /**
     * Attaches a footer spinner to the post list and loads the next page when scrolling stops near
     * the end.
     */
    private void setupInfiniteScroll() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the list attaches it as a footer; only its progress bar
        // is kept and toggled.
        View footerView = inflater.inflate(R.layout.footer_listview_loadmore, null);
        loadMoreView = footerView.findViewById(R.id.progressBar);
        loadMoreView.setVisibility(View.GONE);
        postsListView.addFooterView(footerView);
        postsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // 0 is SCROLL_STATE_IDLE, so the check runs only when scrolling stops, not on
                // every frame.
                if (scrollState == 0) {
                    // Positions include the header. With 20 posts (header at 0, posts at 1 to 20,
                    // footer at 21), this fires once position 19 or later is visible, which is as
                    // the last rows come into view.
                    if (postsListView.getLastVisiblePosition() >= postsAdapter.getCount() - 1) {
                        // Both flags must allow it: paging must not have ended, and no page
                        // request may already be in flight.
                        if (!hasNoMoreToLoad && !loadingMore) {
                            loadMoreView.setVisibility(View.VISIBLE);
                            loadMorePosts();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }
    /**
     * Order matters here: loadingMore is set before the request so a second one cannot start, and
     * currentPage is raised before loadPosts reads it.
     */
    private void loadMorePosts() {
        loadingMore = true;
        currentPage++;
        loadPosts();
    }




    /**
     * Takes a View so it can serve as a click handler; it opens the create-post screen.
     */
    public void newPost(View v) {
        startActivity(new Intent(this, ForumCreatePostActivity.class));
    }
    /**
     * Clears the pending id first, so the post opens at most once even if parsing fails. A null
     * result, or any code other than 1, only hides the progress.
     */
    private void completeLoadForumPost(JSONObject results) {
        hideProgress();
        FORUM_POST_TO_LOAD = null;
        if (results == null) {

        }
        else {
            if (results.optInt("code") == 1) {
                Map<String, JSONObject> userMap = new HashMap<>();
                JSONArray usersList = results.optJSONArray("users");
                if (usersList != null) {
                    for (int i = 0; i < usersList.length(); i++) {
                        JSONObject user = usersList.optJSONObject(i);
                        if (user != null) {
                            userMap.put(user.optString("id"), user);
                        }
                    }
                }
                // Joins the author fields the same way as the list handlers and then opens the
                // post screen; a parse exception is swallowed, so nothing opens.
                JSONObject postJSON = results.optJSONObject("post");
                if (postJSON != null) {
                    try {
                        ForumPost post = new ForumPost(postJSON);
                        JSONObject userData = userMap.get(postJSON.optString("user_id"));
                        if (userData != null) {
                            post.authorImage = userData.optString("profile_picture");
                            post.authorUsername = userData.optString("display_name");
                            post.authorId = userData.optString("id");
                            post.authorFollowing = userData.optBoolean("following", false);
                            if (userData.has("member_since")) {
                                post.authorMemberSince = new Date(userData.optLong("member_since") * 1000);
                            }
                        }
                        Intent intent = new Intent(ForumHome2Activity.this, UserInterfaceUtils.FORUM_POST_CLASS);
                        intent.putExtra("post", post);
                        ForumHome2Activity.this.startActivity(intent);
                    }
                    catch (Exception e) {

                    }
                }
            }
        }
    }


    @Override
    protected ImageButton getButtonToHighlight() {
         return nav4Button;
    }
    /**
     * Works on a copy of DataManager's categories, so the adapter never shares that list. It opens
     * the pending category at most once: it stops at the first id match, sets pushed and clears
     * the id, and without a match the id stays for a later call.
     */
    private void setup() {
        List<ForumCategory> categories = new ArrayList<>(DataManager.getSharedInstance(this).forumCategories);
        if (!pushed && FORUM_CATEGORY_TO_SHOW != null) {
            for (int i = 0; i < categories.size(); i++) {
                ForumCategory category = categories.get(i);
                if (FORUM_CATEGORY_TO_SHOW.equals(category.id)) {
                    pushed = true;
                    FORUM_CATEGORY_TO_SHOW = null;
                    Intent intent = new Intent(this, ForumPostsListActivity.class);
                    intent.putExtra("category", category);
                    startActivity(intent);
                    break;
                }
            }
        }
        categories.size();
        categoryAdapter.setItems(categories);
    }

    /**
     * Opens the profile screen with MyApplication.user as the "profile" extra.
     */
    public void editProfile(View v) {
        Intent intent = new Intent(ForumHome2Activity.this, ForumUserProfileActivity.class);
        intent.putExtra("profile",MyApplication.user);
        startActivity(intent);
    }

    /**
     * Re-runs setup, so the grid shows DataManager's current categories and a pending category can
     * still be opened.
     */
    public void updated(DataManager dataManager) {
        setup();
    }

    /**
     * Lays out categories three to a list row; row n covers items 3n to 3n+2, and each cell
     * carries its absolute item index in its tag for the shared click listener.
     */
    private class ForumHomeCategoryAdapter extends BaseAdapter {

        protected LayoutInflater inflater;

        public List<ForumCategory> items = new ArrayList<>();

        private View.OnClickListener categoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the absolute index into items set in getView, not the list row.
                ForumCategory category = items.get((Integer)v.getTag());
                Intent intent = new Intent(ForumHome2Activity.this, ForumPostsListActivity.class);
                intent.putExtra("category", category);
                ForumHome2Activity.this.startActivity(intent);
            }
        };

        public ForumHomeCategoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }


        // Each row shows three categories
        @Override
        public int getCount() {
            // For example, 7 categories give 7 / 3.0 = 2.33, rounded up to 3 rows, and an empty
            // list gives 0 rows.
            return (int) Math.ceil(items.size() / 3.);
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Keeps the given list itself and redraws every row.
         */
        public void setItems(List<ForumCategory> categories) {
            items = categories;
            notifyDataSetChanged();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Index of this row's first category; row 2, for example, starts at item 6.
            final int row = 3 * position;
            ForumCategory category = items.get(row);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_forum_home2_category, parent, false);
            }

            View row1View = convertView.findViewById(R.id.HomeCategoryRowContainer1);
            // Tags and listeners are set on every bind because recycled row views move between
            // positions.
            row1View.setTag(row);
            row1View.setOnClickListener(categoryClickListener);

            View row2View = convertView.findViewById(R.id.HomeCategoryRowContainer2);
            row2View.setTag(row + 1);
            row2View.setOnClickListener(categoryClickListener);

            View row3View = convertView.findViewById(R.id.HomeCategoryRowContainer3);
            row3View.setTag(row + 2);
            row3View.setOnClickListener(categoryClickListener);

            TextView row1TextView = (TextView) convertView.findViewById(R.id.HomeCategoryRowName1);
            TextView row2TextView = (TextView) convertView.findViewById(R.id.HomeCategoryRowName2);
            TextView row3TextView = (TextView) convertView.findViewById(R.id.HomeCategoryRowName3);


            row1TextView.setText(category.name.toUpperCase());
            // INVISIBLE rather than GONE keeps each cell's space so the columns stay aligned. With
            // 7 categories, the last row holds only item 6, so cells 2 and 3 are hidden; because
            // invisible views get no clicks, their out-of-range tags are never read.
            row2View.setVisibility(View.INVISIBLE);
            if (items.size() > row+1) {
                ForumCategory category2 = items.get(row+1);
                row2View.setVisibility(View.VISIBLE);
                row2TextView.setText(category2.name.toUpperCase());
            }
            row3View.setVisibility(View.INVISIBLE);
            if (items.size() > row+2) {
                ForumCategory category3 = items.get(row+2);
                row3View.setVisibility(View.VISIBLE);
                row3TextView.setText(category3.name.toUpperCase());
            }


            return convertView;
        }

    }
    /**
     * Binds posts to rows of the main list and handles like taps; its click handler is overridden
     * in onCreate.
     */
    private class ForumHomePostsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        protected List<ForumPost> posts = new ArrayList<ForumPost>();

        protected LayoutInflater inflater;

        /**
         * Finds the post by the row's tag and sends a like or unlike from a background thread.
         * Only on code "1" does it flip liked and adjust the count, for example from unliked with
         * 4 likes to liked with 5; any failure leaves the post unchanged.
         */
        private View.OnClickListener likeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ForumPost post = posts.get((Integer)view.getTag());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Read once at the start of the task, so the update applied afterward
                        // matches the request that was sent.
                        final boolean postLiked = post.liked;
                        final int likes = post.likes;
                        final JSONObject results = WebService.getInstance().forumAddRemoveLike(ForumHome2Activity.this, post.id,postLiked);
                        ForumHome2Activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (results != null && "1".equals(results.optString("code"))) {
                                    post.liked = !postLiked;
                                    post.likes += postLiked ? -1 : 1;
                                    ForumHomePostsAdapter.this.notifyDataSetChanged();
                                }

                            }
                        });
                    }
                }).start();
            }
        };



        /**
         * Empty here; the anonymous subclass in onCreate supplies the behavior.
         */
        @Override
        public void onItemClick(AdapterView<?> listView, View v, int position, long id) {

        }

        public ForumHomePostsAdapter(Context context, List<ForumPost> posts) {
            inflater = LayoutInflater.from(context);

            // The constructor keeps the given list itself, while setPosts always makes a copy.
            this.posts = posts;
        }

        @Override
        public int getCount() {
            return posts.size();

        }

        @Override
        public Object getItem(int i) {
            return posts.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Copies the list, so later changes to the caller's list do not show until setPosts is
         * called again.
         */
        public void setPosts(List<ForumPost> posts) {
            this.posts = new ArrayList<ForumPost>(posts);
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_forum_posts_list, parent,false);
            }

            ForumPost post = posts.get(position);

            TextView titleLabel = (TextView)convertView.findViewById(R.id.ForumRowTitle);
            TextView textLabel = (TextView)convertView.findViewById(R.id.ForumRowPostText);
            TextView likesText = (TextView)convertView.findViewById(R.id.ForumRowLikes);
            TextView commentsText = (TextView)convertView.findViewById(R.id.ForumRowComments);
            View likesButton = (View) convertView.findViewById(R.id.ForumRowLikeButton);
            // Tags record the row position for click listeners and are reset on every bind because
            // rows are recycled.
            likesButton.setTag(position);
            likesButton.setOnClickListener(likeListener);
            ImageView likesImage = (ImageView) convertView.findViewById(R.id.ForumRowLikeImage);
            likesImage.setImageResource(post.liked ? R.drawable.favourite_icon : R.drawable.favourite_icon_off);

            View commentsButton = (View)convertView.findViewById(R.id.ForumRowCommentButton);
            commentsButton.setTag(position);
            // INVISIBLE keeps the button's space, so rows line up whether or not replies are
            // allowed.
            commentsButton.setVisibility(post.acceptingReplies ? View.VISIBLE : View.INVISIBLE);

            commentsText.setText(post.repliesCount + "");


            View authorImageContainer = (View)convertView.findViewById(R.id.ForumRowAuthorImageContainer);
            TextView authorNameButton = (TextView)convertView.findViewById(R.id.ForumRowAuthorName);
            authorNameButton.setText(post.authorUsername);
            TextView dateText = (TextView)convertView.findViewById(R.id.ForumRowDate);
            dateText.setText(UserInterfaceUtils.localUserDateFormatter.format(post.datePublished));
            authorImageContainer.setTag(position);
            authorNameButton.setTag(position);


            ImageView imageView = (ImageView)convertView.findViewById(R.id.ForumRowImage);
            ImageView spacer = (ImageView)convertView.findViewById(R.id.Spacer);
            ViewGroup.LayoutParams params = spacer.getLayoutParams();
            // Collapses the spacer image on every row.
            params.height = 0;
            ImageView authorImage = (ImageView) convertView.findViewById(R.id.ForumRowAuthorImage);
            authorImage.setTag(position);
            TextView authorInitials = (TextView) convertView.findViewById(R.id.ForumRowAuthorInitials);
            TextView timeTextView = (TextView)convertView.findViewById(R.id.ForumRowAuthorSubTitle);
            // Elapsed time is passed to timeAgoString in whole seconds; for example, 90,000 ms
            // becomes 90.
            long ms = System.currentTimeMillis() - post.datePublished.getTime();
            timeTextView.setText(UserInterfaceUtils.timeAgoString((int)(ms/1000)));


            titleLabel.setText(post.title);
            textLabel.setText(post.text);
            likesText.setText(post.likes + "");

            // Cleared first so that a recycled row does not show the previous post's picture while
            // the new one loads.
            imageView.setImageBitmap(null);

            UserInterfaceUtils.safeSetImage(ForumHome2Activity.this,imageView,post.image);
            imageView.setBackground(null);

            authorInitials.setText(UserInterfaceUtils.getInitials(post.authorUsername));
            authorImage.setImageBitmap(null);
            UserInterfaceUtils.safeSetImage(ForumHome2Activity.this, authorImage, post.authorImage);
            View container = convertView.findViewById(R.id.ForumRowContainer);
            // Pinned posts, which are the first post of page 0, get the darker pink background.
            container.setBackgroundColor(getResources().getColor(post.pinned ? R.color.qdqLightPink : R.color.qdqLightestPink));

            return convertView;
        }

    }

    /**
     * Adapter for the featured carousel. Its selectFeatured hook is empty and is overridden in
     * setupAdapter, and card taps reach that hook through each holder's post field.
     */
    public class ForumHomeFeaturedAdapter extends RecyclerView.Adapter<ForumHomeFeaturedAdapter.FeaturedViewHolder> implements AdapterView.OnItemClickListener {


        /**
         * Looks up each card's views once and makes the whole card clickable.
         */
        public class FeaturedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView titleTextView;
            TextView textTextView;
            TextView likesTextView;
            TextView commentsTextView;

            ImageView imageView;

            TextView dateText;

            View likeButton;
            ImageView likeImage;
            View commentButton;

            View author1Button;
            TextView author2Button;
            LinearLayout outerContainer;


            TextView timeTextView;


            ImageView authorImage;
            TextView authorInitials;
            FeaturedViewHolder(View itemView) {
                super(itemView);
                outerContainer = (LinearLayout)itemView.findViewById(R.id.HomeFeaturedOuterContainer);
                titleTextView = (TextView) itemView.findViewById(R.id.ForumRowTitle);
                textTextView = (TextView) itemView.findViewById(R.id.ForumRowPostText);
                likesTextView = (TextView) itemView.findViewById(R.id.ForumRowLikes);
                commentsTextView = (TextView) itemView.findViewById(R.id.ForumRowComments);

                likeButton = itemView.findViewById(R.id.ForumRowLikeButton);
                likeImage = (ImageView) itemView.findViewById(R.id.ForumRowLikeImage);

                commentButton = itemView.findViewById(R.id.ForumRowCommentButton);

                // author1Button and authorImage are looked up by the same view id.
                author1Button = (View)itemView.findViewById(R.id.ForumRowAuthorImage);
                author2Button = (TextView)itemView.findViewById(R.id.ForumRowAuthorName);

                dateText = (TextView)itemView.findViewById(R.id.ForumRowDate);

                imageView = (ImageView)itemView.findViewById(R.id.ForumRowImage);

                authorImage = (ImageView) itemView.findViewById(R.id.ForumRowAuthorImage);

                authorInitials = (TextView) itemView.findViewById(R.id.ForumRowAuthorInitials);

                timeTextView = (TextView)itemView.findViewById(R.id.ForumRowAuthorSubTitle);
                itemView.setOnClickListener(this);
            }

            /**
             * Set in onBindViewHolder, so a tap opens whichever post was last bound into this
             * holder.
             */
            ForumPost post;

            @Override
            public void onClick(View view) {
                selectFeatured(post);
            }
        }

        private LayoutInflater mInflater;
        private List<ForumPost> featured;
        private Context context;
        /**
         * Default card layout; the three-argument constructor replaces it.
         */
        private int layout = R.layout.recylerview_forum_home_featured;

        public ForumHomeFeaturedAdapter(Context context, List<ForumPost> featured) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
            this.featured = featured;
        }
        public ForumHomeFeaturedAdapter(Context context, List<ForumPost> featured, int layout) {
            this(context,featured);
            this.layout = layout;
        }
        /**
         * Keeps the given list itself and redraws every card.
         */
        public void setFeatured(List<ForumPost> featured) {
            this.featured = featured;
            this.notifyDataSetChanged();
        }

        SimpleDateFormat dateFormat = UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy");

        @Override
        public FeaturedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = mInflater.inflate(layout, parent, false);
            return new FeaturedViewHolder(view);
        }

        /**
         * Same like or unlike flow as the main list adapter, but for the carousel's list, and it
         * redraws the carousel when the request succeeds.
         */
        private View.OnClickListener likeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ForumPost post = featured.get((Integer)view.getTag());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean postLiked = post.liked;
                        final int likes = post.likes;
                        final JSONObject results = WebService.getInstance().forumAddRemoveLike(ForumHome2Activity.this, post.id,postLiked);
                        ForumHome2Activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (results != null && "1".equals(results.optString("code"))) {
                                    post.liked = !postLiked;
                                    post.likes += postLiked ? -1 : 1;
                                    ForumHomeFeaturedAdapter.this.notifyDataSetChanged();
                                }

                            }
                        });
                    }
                }).start();
            }
        };

        @Override
        public void onBindViewHolder(FeaturedViewHolder holder, int position) {
            ForumPost post = featured.get(position);

            holder.titleTextView.setText(post.title);
            holder.textTextView.setText(post.text);
            holder.likesTextView.setText(post.likes + "");
            // The position tag tells likeListener which carousel post was tapped; it is reset on
            // every bind because holders are recycled.
            holder.likeButton.setTag(position);
            holder.likeButton.setOnClickListener(likeListener);
            holder.likeImage.setImageResource(post.liked ? R.drawable.favourite_icon : R.drawable.favourite_icon_off);
            holder.commentButton.setTag(position);
            holder.commentButton.setVisibility(post.acceptingReplies ? View.VISIBLE : View.INVISIBLE);
            holder.commentsTextView.setText(post.repliesCount + "");

            holder.author2Button.setText(post.authorUsername);
            holder.dateText.setText(UserInterfaceUtils.localUserDateFormatter.format(post.datePublished));
            holder.author2Button.setTag(position);
            holder.authorImage.setTag(position);


            // Each card takes most of the carousel width so the next one peeks in
            ViewGroup.LayoutParams p = holder.outerContainer.getLayoutParams();
            // For example, a 1080 px carousel gives a 972 px card, which leaves 108 px for the
            // next card.
            p.width =  (int)(featuredRecyclerView.getWidth() * 0.90);

            holder.post = post;
            UserInterfaceUtils.safeSetImage(ForumHome2Activity.this, holder.imageView, post.image);
        }

        @Override
        public int getItemCount() {
            return featured.size();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            selectFeatured(featured.get(position));
        }

        /**
         * Empty hook; subclasses decide what tapping a featured card does.
         */
        protected void selectFeatured(ForumPost post) {

        }
    }



    /**
     * Opens the posts list screen with the query as the "searchText" extra; text that isNotBlank
     * rejects does nothing.
     */
    private void search() {
        if (UserInterfaceUtils.isNotBlank(searchText.getText().toString())) {
            Intent intent = new Intent(this,ForumPostsListActivity.class);
            intent.putExtra("searchText", searchText.getText().toString());
            startActivity(intent);
        }
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_ENTER) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
                search();
            }
            return true;
        }
        return false;
    }


    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Returns false for any event that is not a key down, so the key-up of a hardware Enter
        // does not start a second search.
        if ((event != null && event.getAction() != KeyEvent.ACTION_DOWN)) {
            return false;
        }

        // IME_NULL is the action id that comes with a plain Enter key, so both hardware keyboards
        // and the on-screen search or done key trigger the search.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            textView.clearFocus();
            search();
        }

        // Any other action is consumed as well.
        return true;
    }

    /**
     * The text-watcher callbacks do nothing; a search starts only from Enter or the keyboard
     * action.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }


}
