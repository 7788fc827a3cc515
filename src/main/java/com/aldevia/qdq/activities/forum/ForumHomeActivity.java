/*
 * Shows the forum's categories as a two-column list with a header, a search box and an optional
 * featured category, and sends taps and searches to the posts list screen. Categories come from
 * the shared DataManager's cached forumCategories. onCreate asks it to refresh, and both onResume
 * and updated() rebuild the list through setup(). The static fields hold pending jump requests.
 * FORUM_CATEGORY_TO_SHOW opens a category once that id is among the loaded categories.
 * FORUM_POST_TO_LOAD fetches one post on a background thread and opens it from the UI thread; each
 * is cleared when consumed.
 */
package com.aldevia.qdq.activities.forum;

import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.forum.redesign.ForumPostsListActivity;
import com.aldevia.qdq.model.forum.ForumCategory;
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumHomeActivity extends BaseNavBarActivity implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener {
    /**
     * Category id to open automatically; setup() clears it only after it finds a matching
     * category, so it stays pending while categories are still loading.
     */
    public static String FORUM_CATEGORY_TO_SHOW;
    /**
     * Post id fetched on the next onResume; completeLoadForumPost clears it whether or not the
     * request succeeded.
     */
    public static String FORUM_POST_TO_LOAD;
    public static boolean LOAD_STORIES = true;

    private ListView listView;
    private ForumHomeCategoryAdapter adapter;
    private TextView myTitleLabel;
    private EditText searchText;
    private View featuredContainer;
    private ImageView featuredImage;
    private TextView featuredTextView;
    private ForumCategory featuredCategory;
    /**
     * Set once setup() has launched a requested category during this resume; onResume resets it so
     * a later request can be served.
     */
    boolean pushed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_home);
        listView = (ListView)findViewById(R.id.ForumHomeList);
        myTitleLabel = (TextView)findViewById(R.id.ForumHomeTitle);
        adapter = new ForumHomeCategoryAdapter(this);
        listView.setAdapter(adapter);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_forum_home, null);
        listView.addHeaderView(header);
        View footer = inflater.inflate(R.layout.footer_50, null);
        listView.addFooterView(footer);
        featuredContainer = findViewById(R.id.HomeFeaturedContainer);
        featuredImage = (ImageView)findViewById(R.id.HomeFeaturedImage1);
        featuredTextView = (TextView)findViewById(R.id.HomeFeaturedName1);
        searchText = (EditText)findViewById(R.id.ForumHomeSearch);
        searchText.addTextChangedListener(this);
        searchText.setOnKeyListener(this);
        searchText.setOnEditorActionListener(this);
        // Passes this activity to the refresh request; until it finishes, onResume shows whatever
        // categories DataManager already holds.
        DataManager.getSharedInstance(this).updateForumCategories(this);
        setupFeaturedCategory();
    }

    private void setupFeaturedCategory() {
        // Hidden first so the container stays gone when no featured category is set. This runs
        // again from adapter.setItems, so it follows every list change.
        featuredContainer.setVisibility(View.GONE);
        if (featuredCategory != null) {
            featuredContainer.setVisibility(View.VISIBLE);
            Picasso.with(this).load(featuredCategory.image).into(featuredImage);
            featuredTextView.setText(featuredCategory.name.toUpperCase());
        }
    }

    public void showFeaturedCategory(View v) {
        // Does nothing when no featured category is set.
        if (featuredCategory != null) {
            Intent intent = new Intent(this, ForumPostsListActivity.class);
            intent.putExtra("category", featuredCategory);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset before setup() so a pending FORUM_CATEGORY_TO_SHOW can be served on this resume.
        pushed = false;
        adapter.setItems(DataManager.getSharedInstance(this).forumCategories);
        setup();

        if (FORUM_POST_TO_LOAD != null) {
            showProgress("Loading...");
            // The network call runs off the main thread. Its result goes back through
            // runOnUiThread because completeLoadForumPost hides the progress view and starts an
            // activity.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject results = WebService.getInstance().getForumPost(ForumHomeActivity.this, FORUM_POST_TO_LOAD);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completeLoadForumPost(results);
                        }
                    });
                }
            }).start();
        }
    }

    public void newPost(View v) {
        Intent intent = new Intent(this, ForumCreatePostActivity.class);
        startActivity(intent);
    }

    /**
     * Handles the getForumPost reply. It acts only when the reply is non-null and "code" is 1;
     * otherwise it just hides progress and drops the request.
     */
    private void completeLoadForumPost(JSONObject response) {
        hideProgress();
        FORUM_POST_TO_LOAD = null;
        if (response != null && response.optInt("code") == 1) {
            // Indexes the reply's users by id so the post's user_id can be matched to its author.
            // For example, users [{id:"7"}] and a post with user_id "7" fill in the author fields.
            Map<String, JSONObject> userMap = new HashMap<>();
            JSONArray users = response.optJSONArray("users");
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.optJSONObject(i);
                    if (user != null) {
                        userMap.put(user.optString("id"), user);
                    }
                }
            }

            JSONObject json = response.optJSONObject("post");
            if (json != null) {
                try {
                    ForumPost post = new ForumPost(json);
                    JSONObject user = userMap.get(json.optString("user_id"));
                    if (user != null) {
                        post.authorImage = user.optString("profile_picture");
                        post.authorUsername = user.optString("display_name");
                        post.authorId = user.optString("id");
                        post.authorFollowing = user.optBoolean("following", false);
                        if (user.has("member_since")) {
                            // member_since is read in seconds and Date needs milliseconds, so 60
                            // becomes 60000. optLong returns a long, so the product is computed as
                            // a long.
                            post.authorMemberSince = new Date(1000 * user.optLong("member_since"));
                        }
                    }
                    Intent intent = new Intent(this, UserInterfaceUtils.FORUM_POST_CLASS);
                    intent.putExtra("post", post);
                    startActivity(intent);
                }
                catch (Exception ignored) {}
            }
        }
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return nav4Button;
    }

    private void setup() {
        // Copies the cached list so the adapter does not hold DataManager's own list object.
        List<ForumCategory> categories = new ArrayList<>(DataManager.getSharedInstance(this).forumCategories);
        if (!pushed && FORUM_CATEGORY_TO_SHOW != null) {
            // Linear scan by id. Only the first match is opened, and break stops further launches.
            for (ForumCategory c : categories) {
                if (FORUM_CATEGORY_TO_SHOW.equals(c.id)) {
                    pushed = true;
                    FORUM_CATEGORY_TO_SHOW = null;
                    Intent intent = new Intent(this, ForumPostsListActivity.class);
                    intent.putExtra("category", c);
                    startActivity(intent);
                    break;
                }
            }
        }
        categories.size();
        adapter.setItems(categories);
    }

    public void editProfile(View v) {
        Intent intent = new Intent(this, ForumUserProfileActivity.class);
        intent.putExtra("profile", MyApplication.user);
        startActivity(intent);
    }

    /**
     * Runs setup() again so refreshed categories appear and a pending category can be matched now
     * that data exists.
     */
    public void updated(DataManager dataManager) {
        setup();
    }

    private void search() {
        // Blank input is ignored, so no screen opens for an empty search.
        if (UserInterfaceUtils.isNotBlank(searchText.getText().toString())) {
            Intent intent = new Intent(this, ForumPostsListActivity.class);
            intent.putExtra("searchText", searchText.getText().toString());
            startActivity(intent);
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Both the down and up events of Enter are consumed, but only the down event acts, so
            // one press runs one search.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            // Hide the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Hides the soft keyboard and drops focus from the field before leaving for the
            // results screen.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
            search();
            return true;
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Soft-keyboard actions arrive with a null event and are handled. For key-driven calls,
        // only the down event goes on.
        if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // Search, Done and unspecified actions all trigger a search. Every action that reaches
        // this point is reported as handled by returning true.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
            actionId == EditorInfo.IME_ACTION_DONE ||
            actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
            // Hide the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            textView.clearFocus();
            search();
        }
        return true;
    }

    /**
     * Required by TextWatcher but empty: typing alone never searches; only Enter or an editor
     * action does.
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

    /**
     * Each list row shows two categories side by side, so row positions and item indexes differ.
     */
    private class ForumHomeCategoryAdapter extends BaseAdapter {
        /**
         * Replaced wholesale by setItems; getView and the click listener index into whatever list
         * is current.
         */
        public List<ForumCategory> items = new ArrayList<>();
        protected LayoutInflater inflater;

        public ForumHomeCategoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Rounds up so an odd last category still gets a row. For example, 5 categories give
            // ceil(2.5) = 3 rows.
            return (int)Math.ceil(items.size() / 2.0);
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void setItems(List<ForumCategory> items) {
            // Keeps the given reference without copying, then redraws the rows and refreshes the
            // featured view.
            this.items = items;
            notifyDataSetChanged();
            setupFeaturedCategory();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Row i shows items 2i and 2i+1, so row 2 shows items 4 and 5.
            int i1 = i * 2;
            ForumCategory c1 = items.get(i1);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_forum_home_category, viewGroup, false);
            }


            View container1 = convertView.findViewById(R.id.HomeCategoryRowContainer1);
            // Each cell's tag holds its item index so one shared listener can find the category
            // that was tapped.
            container1.setTag(i1);
            container1.setOnClickListener(categoryClickListener);
            View container2 = convertView.findViewById(R.id.HomeCategoryRowContainer2);
            int i2 = i1 + 1;
            container2.setTag(i2);
            container2.setOnClickListener(categoryClickListener);
            ImageView image1 = (ImageView)convertView.findViewById(R.id.HomeCategoryRowImage1);
            ImageView image2 = (ImageView)convertView.findViewById(R.id.HomeCategoryRowImage2);
            TextView text1 = (TextView)convertView.findViewById(R.id.HomeCategoryRowName1);
            TextView text2 = (TextView)convertView.findViewById(R.id.HomeCategoryRowName2);

            Picasso.with(ForumHomeActivity.this).load(c1.image).into(image1);
            text1.setText(c1.name.toUpperCase());

            // INVISIBLE keeps the second cell's space so the first cell keeps its width. Resetting
            // it here also covers recycled rows that last showed two items. With 5 items, row 2
            // has i2 = 5, and 5 is not less than the size, so the cell stays invisible.
            container2.setVisibility(View.INVISIBLE);
            if (items.size() > i2) {
                ForumCategory c2 = items.get(i2);
                container2.setVisibility(View.VISIBLE);
                Picasso.with(ForumHomeActivity.this).load(c2.image).into(image2);
                text2.setText(c2.name.toUpperCase());
            }
            
            return convertView;
        }

        /**
         * Shared by every cell. It reads back the index stored in the tag and opens the posts list
         * for that category.
         */
        private View.OnClickListener categoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag was stored as a boxed Integer, so this cast unboxes it to the item
                // index.
                int i = (int)view.getTag();
                ForumCategory c = items.get(i);
                Intent intent = new Intent(ForumHomeActivity.this, ForumPostsListActivity.class);
                intent.putExtra("category", c);
                startActivity(intent);
            }
        };
    }
}
