/*
 * Shows one forum post, taken from the launching intent, with its author, text, image or video and
 * like count in a list header, and its replies as paged rows below. onCreate builds the list,
 * header and footers and reads the post; each onResume redraws the header and reloads replies from
 * page 0, unless FINISH_ON_RESUME tells it to close. Deleting, liking and loading replies each run
 * a blocking web call on a new thread and hand the JSON result back to the UI thread. Only the UI
 * thread updates the post, the adapter and the paging fields currentPage, loadingMore and
 * hasNoMoreToLoad. Scrolling to the end asks for the next page, and completeLoadComments drops
 * replies whose page is no longer current. Edit and delete controls appear when the author name
 * equals the signed-in user's forum display name, and report appears for other authors, for the
 * post and for each comment.
 */
package com.aldevia.qdq.activities.forum.redesign;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.forum.ForumBaseVideoActivity;
import com.aldevia.qdq.activities.forum.ForumCreateCommentActivity;
import com.aldevia.qdq.activities.forum.ForumCreatePostActivity;
import com.aldevia.qdq.activities.forum.ForumReportPostActivity;
import com.aldevia.qdq.activities.forum.ForumUserProfileActivity;
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.model.forum.ForumPostComment;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the forum video base activity; its playerView and initializePlayer are used when the
 * post has a video.
 */
public class ForumPost2Activity extends ForumBaseVideoActivity
{
    /**
     * Static flag checked by onResume: when true it is cleared and the activity finishes instead
     * of refreshing, so one setting closes one resumed instance.
     */
    public static boolean FINISH_ON_RESUME = false;

    private ImageView likeImage, userImage, postImage;
    private TextView likeText, userName, userSubTitle, userInitials, postTitle, postText;
    private WebView postWebView;
    private View reportButton, deleteButton, editButton, commentButton;

    private ForumPostCommentsAdapter adapter;
    private ListView listView;
    private ForumPost post;
    /**
     * Progress bar inside the load-more footer, shown while a later page is requested and hidden
     * when any reply arrives.
     */
    protected View loadMoreView;
    /**
     * Zero-based page of replies last requested: reset to 0 on resume and after a comment delete,
     * raised by one per scroll load, and lowered again when a later page fails.
     */
    protected int currentPage = 0;
    /**
     * Set by a code 4 reply or an empty later page; blocks scroll loads until a page 0 load clears
     * it.
     */
    protected boolean hasNoMoreToLoad = false;
    /**
     * True from the start of a request until the reply for the current page is handled, so a
     * scroll cannot start a second request meanwhile.
     */
    protected boolean loadingMore = false;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_forum_post2);

        listView = (ListView) findViewById(R.id.ListView);
        // Starts with an empty list; the anonymous subclass makes row taps do nothing, so all row
        // interaction goes through the per-button listeners set in getView.
        adapter = new ForumPostCommentsAdapter(this, new ArrayList<ForumPostComment>())
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_forum_post2, null);
        // The header becomes list position 0, so list position p shows adapter item p - 1.
        listView.addHeaderView(header);

        likeImage = findViewById(R.id.ForumPostLikeImage);
        likeText = findViewById(R.id.ForumPostLikeText);
        reportButton = findViewById(R.id.ForumPostReportButton);
        editButton = findViewById(R.id.ForumPostEditButton);
        deleteButton = findViewById(R.id.ForumPostDeleteButton);
        commentButton = findViewById(R.id.ForumPostCommentButton);

        userName = findViewById(R.id.HeaderForumPostAuthorName);
        userImage = findViewById(R.id.HeaderForumPostAuthorImage);
        userSubTitle = findViewById(R.id.HeaderForumPostAuthorSubTitle);
        userInitials = findViewById(R.id.HeaderForumPostAuthorInitials);
        postImage = findViewById(R.id.HeaderForumPostImage);
        postTitle = findViewById(R.id.HeaderForumPostTitle);
        postText = findViewById(R.id.HeaderForumPostText);

        // setupPost does nothing while this is null.
        post = (ForumPost)getIntent().getSerializableExtra("post");

        // Needs listView and adapter, which the scroll check reads, so it runs after they are set.
        setupInfiniteScroll();
        afterOnCreate();
    }

    private void setupInfiniteScroll()
    {
        View view = LayoutInflater.from(ForumPost2Activity.this).inflate(R.layout.footer_listview_loadmore, null);
        View view2 = LayoutInflater.from(ForumPost2Activity.this).inflate(R.layout.footer_150, null);
        loadMoreView = view.findViewById(R.id.progressBar);
        loadMoreView.setVisibility(View.GONE);
        // Footers show in the order added: the load-more spinner, then the second footer layout.
        listView.addFooterView(view);
        listView.addFooterView(view2);
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Checked only when scrolling stops. getLastVisiblePosition counts the header, so
                // with 10 comments count - 1 is 9 and the check passes once list position 9, the
                // ninth comment, is visible.
                if (scrollState == SCROLL_STATE_IDLE && listView.getLastVisiblePosition() >= adapter.getCount() - 1 && !hasNoMoreToLoad && !loadingMore)
                {
                    // Made visible before the request starts; completeLoadComments hides it again.
                    loadMoreView.setVisibility(View.VISIBLE);
                    loadMoreComments();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
    }

    /**
     * Opens the post editor with the current post under "editingPost"; the View argument is
     * unused.
     */
    public void editPost(View v)
    {
        Intent intent = new Intent(ForumPost2Activity.this, ForumCreatePostActivity.class);
        intent.putExtra("editingPost", post);
        startActivity(intent);
    }

    /**
     * Asks for confirmation first; only "Yes" starts the delete, and "Cancel" just dismisses the
     * dialog.
     */
    public void deletePost(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure you want to delete this post permanently?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                showProgress("Deleting...");
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        final JSONObject results = WebService.getInstance().forumDeletePost(ForumPost2Activity.this, post.id);
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // Code 1 is success; a null result or any other code keeps the
                                // screen open, hides the progress and shows an error toast.
                                if (results != null && results.optInt("code") == 1)
                                {
                                    // Chained assignment sets both list screens' static LOAD_POSTS
                                    // flags to true. Progress is not hidden here because the
                                    // activity finishes.
                                    ForumHome2Activity.LOAD_POSTS = ForumPostsListActivity.LOAD_POSTS = true;
                                    finish();
                                }
                                else
                                {
                                    hideProgress();
                                    UserInterfaceUtils.showToastMessage(ForumPost2Activity.this, "Error, please try again.");
                                }
                            }
                        });
                    }
                }).start();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Sends the whole post under "post" to the report screen that is also used for comments.
     */
    public void reportPost(View v)
    {
        Intent intent = new Intent(this, ForumReportPostActivity.class);
        intent.putExtra("post", post);
        startActivity(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (FINISH_ON_RESUME)
        {
            // Cleared before finishing so that a later resume of another instance is not closed
            // too.
            FINISH_ON_RESUME = false;
            finish();
            return;
        }
        // With page 0, loadComments shows blocking progress, clears hasNoMoreToLoad and replaces
        // the whole reply list.
        currentPage = 0;
        setupPost();
        setupLikeButton();
    }

    private void setupPost()
    {
        if (post != null)
        {
            // With no image the view shows the post colour as its background; with an image the
            // background is removed so only the picture shows.
            if (UserInterfaceUtils.isBlank(post.image))
            {
                postImage.setBackgroundColor(post.postColour);
            }
            else
            {
                postImage.setBackground(null);
            }
            // Cleared first so a previous bitmap is not seen while the new one loads.
            postImage.setImageBitmap(null);

            // A video takes precedence: the player is shown and the image view hidden, whatever
            // post.image holds.
            if (UserInterfaceUtils.isNotBlank(post.videoUrl))
            {
                this.initializePlayer(post.videoUrl);
                playerView.setVisibility(View.VISIBLE);
                postImage.setVisibility(View.GONE);
            }
            else
            {
                playerView.setVisibility(View.GONE);
                UserInterfaceUtils.safeSetImage(this, postImage, post.image);
                if (UserInterfaceUtils.isBlank(post.image)) postImage.setVisibility(View.GONE);
            }

            userImage.setImageBitmap(null);
            UserInterfaceUtils.safeSetImage(this, userImage, post.authorImage);
            userName.setText(post.authorUsername);
            userInitials.setText(UserInterfaceUtils.getInitials(post.authorUsername));
            postTitle.setText(post.title);
            String editedText = "";
            if (post.dateEdited != null)
            {
                // Age of the edit in seconds: an edit 90 seconds ago gives timeAgoString(90),
                // placed in "(edited ...)" and followed by two newlines before the body.
                editedText = "(edited " + UserInterfaceUtils.timeAgoString((int) ((System.currentTimeMillis() - post.dateEdited.getTime()) / 1000)) + ")\n\n";
            }
            postText.setText(editedText + post.text);
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            commentButton.setVisibility(post.acceptingReplies ? View.VISIBLE : View.INVISIBLE);

            // Unlike dateEdited, datePublished is used without a null check, so it must be set on
            // the post.
            int seconds = (int) ((System.currentTimeMillis() - post.datePublished.getTime()) / 1000L);
            userSubTitle.setText(UserInterfaceUtils.timeAgoString(seconds));

            // All three are hidden first; if either name is null, none is shown.
            reportButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            if (post.authorUsername != null && MyApplication.user != null)
            {
                // Ownership is decided by display name equality: the owner gets edit and delete,
                // anyone else gets report.
                if (post.authorUsername.equals(MyApplication.user.forumDisplayName))
                {
                    deleteButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    reportButton.setVisibility(View.VISIBLE);
                }
            }

            loadComments();
        }
    }

    public void showPostAuthor(View v)
    {
        Intent intent = new Intent(this, ForumUserProfileActivity.class);
        intent.putExtra("profile", post.getProfile());
        startActivity(intent);
    }

    /**
     * The clicked view's tag holds the adapter position set in getView; the adapter's private list
     * is visible here because it is an inner class.
     */
    public void showCommentAuthor(View v)
    {
        Intent intent = new Intent(this, ForumUserProfileActivity.class);
        intent.putExtra("profile", adapter.comments.get((Integer) v.getTag()).getProfile());
        startActivity(intent);
    }

    /**
     * The page is raised before the request; completeLoadComments lowers it again if that page
     * fails.
     */
    private void loadMoreComments()
    {
        currentPage++;
        loadComments();
    }

    private void loadComments()
    {
        // Only the first page uses the blocking progress and re-enables paging; later pages rely
        // on the footer spinner.
        if (currentPage == 0)
        {
            showProgress("Loading...");
            hasNoMoreToLoad = false;
        }
        // Captured so the callback can tell whether the reply is for the page still wanted.
        final int page = currentPage;
        loadingMore = true;
        new Thread(new Runnable()
        {
            public void run()
            {
                // Blocking call on the worker thread; results may be null, which
                // completeLoadComments treats as a failure.
                final JSONObject results = WebService.getInstance().forumGetReplies(ForumPost2Activity.this, post.id, page);
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        completeLoadComments(results, page);
                    }
                });
            }
        }).start();
    }

    public void addComment(View v)
    {
        Intent intent = new Intent(this, ForumCreateCommentActivity.class);
        intent.putExtra("post", post);
        startActivity(intent);
    }

    /**
     * Sends the current liked state so the server adds or removes the like; the UI changes only
     * after a success reply.
     */
    public void like(View v)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                // Captured before the call so the UI toggles from the state that was sent: liked
                // false and likes 5 send false, and success gives liked true and likes 6.
                final boolean postLiked = post.liked;
                final int postLikes = post.likes;
                final JSONObject results = WebService.getInstance().forumAddRemoveLike(ForumPost2Activity.this, post.id, postLiked);
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Compares the code as text; optString turns a numeric 1 into "1" too. On
                        // failure the button stays as it was.
                        if (results != null && "1".equals(results.optString("code")))
                        {
                            post.liked = !postLiked;
                            post.likes += (postLiked ? -1 : 1);
                            setupLikeButton();
                        }
                    }
                });
            }
        }).start();
        // Set right after the thread starts, whether or not the like succeeds.
        ForumHome2Activity.LOAD_POSTS = ForumPostsListActivity.LOAD_POSTS = true;
    }

    /**
     * Redraws the heart and count from post.liked and post.likes; the empty-string concatenation
     * turns the count into text.
     */
    private void setupLikeButton()
    {
        likeImage.setImageResource(post.liked ? R.drawable.favourite_icon : R.drawable.favourite_icon_off);
        likeText.setText(post.likes + "");
    }

    private void completeLoadComments(JSONObject results, int page)
    {
        // Both indicators are hidden first, even for a stale reply that is then dropped.
        hideProgress();
        loadMoreView.setVisibility(View.GONE);
        // A reply for a page other than the current one is stale and is dropped.
        if (page != currentPage) return;
        loadingMore = false;
        // A later page that failed is asked for again on the next scroll.
        if (page > 0 && (results == null || (results.optInt("code") != 1 && results.optInt("code") != 4))) currentPage--;
        if (results != null)
        {
            if (results.optInt("code") == 1)
            {
                // Author profiles keyed by their "id" string, so each reply joins its author
                // through "user_id"; a repeated id keeps the last profile.
                Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();
                JSONArray jsonProfiles = results.optJSONArray("users");
                if (jsonProfiles != null)
                {
                    for (int i = 0; i < jsonProfiles.length(); i++)
                    {
                        JSONObject json = jsonProfiles.optJSONObject(i);
                        if (json != null)
                        {
                            profiles.put(json.optString("id"), json);
                        }
                    }
                }

                List<ForumPostComment> comments = new ArrayList<>();
                JSONArray jsonPosts = results.optJSONArray("replies");
                if (jsonPosts != null)
                {
                    for (int i = 0; i < jsonPosts.length(); i++)
                    {
                        try
                        {
                            // getJSONObject throws on a non-object entry; the catch skips only
                            // that reply and the loop goes on.
                            JSONObject json = jsonPosts.getJSONObject(i);
                            // This local named post shadows the activity's post field for the rest
                            // of the loop body.
                            ForumPostComment post = new ForumPostComment(json);
                            JSONObject profile = profiles.get(json.optString("user_id"));
                            // Author fields are filled only when a matching profile came in the
                            // same reply.
                            if (profile != null)
                            {
                                post.authorImage = profile.optString("profile_picture");
                                post.authorUsername = profile.optString("display_name");
                                post.authorId = profile.optString("id");
                                post.authorFollowing = profile.optBoolean("following", false);
                                if (profile.has("member_since"))
                                {
                                    // member_since is in seconds and Date takes milliseconds:
                                    // 86400 becomes 86,400,000 ms.
                                    post.authorMemberSince = new Date(profile.optLong("member_since") * 1000);
                                }
                            }
                            comments.add(post);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                if (page == 0)
                {
                    // Page 0 replaces the whole list.
                    adapter.setComments(comments);
                }
                else
                {
                    // Later pages append to the shown list; setComments then copies it and
                    // notifies the list view.
                    adapter.comments.addAll(comments);
                    adapter.setComments(adapter.comments);
                    //an empty page means there are no more comments to load
                    if (comments.size() == 0)
                    {
                        hasNoMoreToLoad = true;
                    }
                }
            }
            else if (results.optInt("code") == 4)
            {
                // The end of the replies is marked without changing the adapter, so rows already
                // shown stay.
                hasNoMoreToLoad = true;
            }
        }
    }

    /**
     * Holds the reply rows; each row button carries its adapter position as a tag, and shared
     * listeners look up the comment by that position.
     */
    private class ForumPostCommentsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        /**
         * Replaced as a whole by setComments; the outer activity also reads and appends to it
         * directly.
         */
        private List<ForumPostComment> comments = new ArrayList<>();

        public ForumPostCommentsAdapter(Context context, List<ForumPostComment> comments)
        {
            this.inflater = LayoutInflater.from(context);
            this.comments = comments;
        }

        protected LayoutInflater inflater;

        public int getCount()
        {
            return comments.size();
        }

        public Object getItem(int position)
        {
            return comments.get(position);
        }

        public long getItemId(int position)
        {
            // The item id is just the position.
            return position;
        }

        public void setComments(List<ForumPostComment> posts)
        {
            // Copies into a new list, so changes made later to the caller's list do not reach the
            // adapter; on the append path the caller passes this list, so it is copied from
            // itself.
            this.comments = new ArrayList<>(posts);
            notifyDataSetChanged();
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // Rows are recycled, so every call must set each view's state, which is why buttons
            // are hidden and text and images cleared before being set again.
            if (view == null) view = inflater.inflate(R.layout.row_forum_post2_comment, parent, false);

            ForumPostComment comment = comments.get(position);

            TextView commentText, commentDate, commentLikes;
            ImageView commentLikeImage;
            View commentLikeButton, commentReportButton, commentEditButton, commentDeleteButton;

            commentText = view.findViewById(R.id.ForumPostCommentText);
            commentDate = view.findViewById(R.id.ForumPostCommentDateText);
            commentLikes = view.findViewById(R.id.ForumPostCommentLikes);
            commentLikeImage = view.findViewById(R.id.ForumPostCommentLikeImage);

            commentLikeButton = view.findViewById(R.id.ForumPostCommentLikeButton);
            commentReportButton = view.findViewById(R.id.ForumPostCommentReportButton);
            commentEditButton = view.findViewById(R.id.ForumPostCommentEditButton);
            commentDeleteButton = view.findViewById(R.id.ForumPostCommentDeleteButton);

            // Position tags are cast back to int by the shared listeners to find the comment.
            commentLikeButton.setTag(position);
            commentLikeButton.setOnClickListener(likeListener);

            // The liked state picks the icon, the button background and the count colour together.
            commentLikeImage.setImageResource(comment.liked ? R.drawable.like_on : R.drawable.like_off);
            commentLikeButton.setBackgroundResource(comment.liked ? R.drawable.rounded_5_neon_pink : R.drawable.rounded_5_mid_light_pink);
            commentLikes.setTextColor(comment.liked ? Color.WHITE : getColor(R.color.qdqNeonPink));

            commentReportButton.setTag(position);
            commentReportButton.setOnClickListener(reportListener);
            commentEditButton.setTag(position);
            commentEditButton.setOnClickListener(editListener);
            commentDeleteButton.setTag(position);
            commentDeleteButton.setOnClickListener(deleteListener);
            // Same rule as the post header: all hidden first, then edit and delete for the author
            // and report for anyone else.
            commentReportButton.setVisibility(View.GONE);
            commentDeleteButton.setVisibility(View.GONE);
            commentEditButton.setVisibility(View.GONE);
            if (comment.authorUsername != null && MyApplication.user != null)
            {
                if (comment.authorUsername.equals(MyApplication.user.forumDisplayName))
                {
                    commentDeleteButton.setVisibility(View.VISIBLE);
                    commentEditButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    commentReportButton.setVisibility(View.VISIBLE);
                }
            }

            ImageView commentAuthorImage = view.findViewById(R.id.ForumPostCommentAuthorImage);
            TextView commentAuthorName = view.findViewById(R.id.ForumPostCommentAuthorName);
            TextView commentAuthorLetters = view.findViewById(R.id.ForumPostCommentAuthorInitials);

            // Cleared so a recycled row keeps no old date when dateCreated is null.
            commentDate.setText("");
            if (comment.dateCreated != null)
            {
                int seconds = (int) ((System.currentTimeMillis() - comment.dateCreated.getTime()) / 1000);
                commentDate.setText(UserInterfaceUtils.timeAgoString(seconds));
            }

            String editedText = "";
            if (comment.dateEdited != null)
            {
                editedText = "(edited " + UserInterfaceUtils.timeAgoString((int) ((System.currentTimeMillis() - comment.dateEdited.getTime()) / 1000)) + ")\n\n";
            }
            commentText.setText(editedText + comment.text);

            // For example, likes 3 shows "3 likes".
            commentLikes.setText(comment.likes + " likes");

            commentAuthorImage.setImageBitmap(null);
            UserInterfaceUtils.safeSetImage(ForumPost2Activity.this, commentAuthorImage, comment.authorImage);
            commentAuthorName.setText(comment.authorUsername);
            commentAuthorLetters.setText(UserInterfaceUtils.getInitials(comment.authorUsername));

            commentAuthorImage.setTag(position);
            commentAuthorName.setTag(position);
            commentAuthorImage.setOnClickListener(showCommentAuthorListener);
            commentAuthorName.setOnClickListener(showCommentAuthorListener);

            return view;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }

        /**
         * Same toggle as like() for the post, but the reply redraws all rows and leaves the
         * LOAD_POSTS flags unchanged.
         */
        private View.OnClickListener likeListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                int position = (int) v.getTag();
                // The comment object is fixed on the UI thread before the request, so the reply
                // updates that object.
                final ForumPostComment comment = comments.get(position);
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        final boolean postLiked = comment.liked;
                        final int postLikes = comment.likes;
                        final JSONObject results = WebService.getInstance().forumAddRemoveLike(ForumPost2Activity.this, comment.id, postLiked);
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if (results != null && "1".equals(results.optString("code")))
                                {
                                    comment.liked = !postLiked;
                                    comment.likes += (postLiked ? -1 : 1);
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }).start();
            }
        };

        private View.OnClickListener showCommentAuthorListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                showCommentAuthor(view);
            }
        };

        /**
         * Confirms first; on success the reply list is reloaded, and on failure the progress is
         * hidden and an error toast shown.
         */
        private View.OnClickListener deleteListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                int position = (int) v.getTag();
                final ForumPostComment comment = comments.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(ForumPost2Activity.this);
                builder.setTitle("Are you sure you want to delete this comment permanently?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // This progress is hidden by completeLoadComments after the reload, or by
                        // the failure branch.
                        showProgress("Deleting...");
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                final JSONObject results = WebService.getInstance().forumDeleteComment(ForumPost2Activity.this, comment.id);
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        if (results != null && results.optInt("code") == 1)
                                        {
                                            // On success the comments are fetched again from the
                                            // first page.
                                            currentPage = 0;
                                            loadComments();
                                        }
                                        else
                                        {
                                            hideProgress();
                                            UserInterfaceUtils.showToastMessage(ForumPost2Activity.this, "Error, please try again.");
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        };

        /**
         * Sends the comment under "comment" to the report screen that takes the post under "post".
         */
        private View.OnClickListener reportListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                int position = (int) v.getTag();
                ForumPostComment comment = comments.get(position);
                Intent intent = new Intent(ForumPost2Activity.this, ForumReportPostActivity.class);
                intent.putExtra("comment", comment);
                startActivity(intent);
            }
        };

        /**
         * Opens the comment editor with the comment under "editingComment".
         */
        private View.OnClickListener editListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = (int) v.getTag();
                ForumPostComment comment = comments.get(position);
                Intent intent = new Intent(ForumPost2Activity.this, ForumCreateCommentActivity.class);
                intent.putExtra("editingComment", comment);
                startActivity(intent);
            }
        };
    }

    /**
     * Does the same as the adapter's report listener from a tagged view; the cast picks the
     * Serializable overload of putExtra.
     */
    public void showReportComment(View view)
    {
        Intent intent = new Intent(this, ForumReportPostActivity.class);
        int position = (int) view.getTag();
        intent.putExtra("comment", (Serializable)adapter.comments.get(position));
        startActivity(intent);
    }

    /**
     * Overrides the base activity's hook; this screen returns nav4Button.
     */
    @Override
    protected ImageButton getButtonToHighlight()
    {
        return nav4Button;
    }
}
