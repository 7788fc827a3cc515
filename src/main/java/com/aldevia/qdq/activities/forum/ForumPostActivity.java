/*
 * Shows one forum post with its paged list of replies, and lets the user like, edit, delete or
 * report the post and each reply. onCreate wires a header and a load-more footer around a ListView
 * and reads the post from the intent. onResume then fills the header and fetches page 0, and
 * scrolling to the end fetches later pages. Each server call runs on a new Thread and hands its
 * JSON result back to the UI thread with runOnUiThread, where the shared fields post, currentPage,
 * loadingMore and hasNoMoreToLoad are read and changed. Replies live in the inner adapter, whose
 * rows tag their buttons with row positions so the click handlers can find the reply.
 */
package com.aldevia.qdq.activities.forum;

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
import com.aldevia.qdq.model.forum.ForumPost;
import com.aldevia.qdq.model.forum.ForumPostComment;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumPostActivity extends ForumBaseVideoActivity {

    /**
     * One-shot static flag checked in onResume. It is cleared before finishing, so a later
     * instance of this screen is not closed by the same request.
     */
    public static boolean FINISH_ON_RESUME;

    private ListView listView;
    private ForumPostCommentsAdapter adapter;
    private ForumPost post;

    private ImageButton likeButton;
    private View reportButton;
    private View editButton;
    private View deleteButton;
    private View commentButton;

    private TextView userName;
    private ImageView userImage;
    private TextView userSubTitle;
    private TextView userInitials;
    private ImageView postImage;
    private TextView postTitle;
    private TextView postText;
    private WebView postWebView;

    /**
     * Paging state: currentPage is the last requested page, loadingMore blocks a second load while
     * one is in flight, and hasNoMoreToLoad stops further requests once the server runs out of
     * replies.
     */
    protected View loadMoreView;
    protected int currentPage = 0;
    protected boolean hasNoMoreToLoad = false;
    protected boolean loadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_post);

        listView = findViewById(R.id.ListView);
        // The adapter starts empty and is also the item click listener; rows get their content
        // only once completeLoadComments supplies replies.
        adapter = new ForumPostCommentsAdapter(this, new ArrayList<>()
        );
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.header_forum_post, null);

        // The header sits at list position 0, so ListView positions are one ahead of adapter
        // positions; rows therefore carry their adapter position in view tags instead.
        listView.addHeaderView(headerView);

        likeButton = findViewById(R.id.ForumPostLikeButton);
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

        // May be null if the intent has no "post" extra, in which case setupPost does nothing and
        // no replies are fetched.
        post = (ForumPost) getIntent().getSerializableExtra("post");

        setupInfiniteScroll();
        afterOnCreate();
    }


    /**
     * Adds a footer holding a progress bar and starts a load of the next page when scrolling stops
     * near the end of the list.
     */
    private void setupInfiniteScroll() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.footer_listview_loadmore, null);
        loadMoreView = view.findViewById(R.id.progressBar);
        loadMoreView.setVisibility(View.GONE);
        listView.addFooterView(view);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // getCount excludes the header and footer while getLastVisiblePosition counts the
                // header. With 10 replies the check passes once list position 9 or later is
                // visible. With no replies, getCount()-1 is -1, so any idle scroll starts a load
                // unless hasNoMoreToLoad or loadingMore blocks it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && listView.getLastVisiblePosition() >= adapter.getCount() - 1 && !hasNoMoreToLoad
                        && !loadingMore) {
                    loadMoreView.setVisibility(View.VISIBLE);
                    loadMoreComments();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    /**
     * Opens the post editor with the current post; the header is redrawn from the post object when
     * this screen resumes.
     */
    public void editPost(View view) {
        Intent intent = new Intent(this, ForumCreatePostActivity.class);
        intent.putExtra("editingPost", post);
        startActivity(intent);
    }

    /**
     * Asks for confirmation first; only "Yes" sends the delete request, on a background thread,
     * with a progress dialog shown meanwhile.
     */
    public void deletePost(View view) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Are you sure you want to delete this post permanently?");
        alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showProgress("Deleting...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject results = WebService.getInstance().forumDeletePost(ForumPostActivity.this,
                                post.id);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A result code of 1 counts as success. The feed's LOAD_POSTS flag
                                // is set and this screen closes. A null result or any other code
                                // keeps the screen open and shows an error toast.
                                if (results != null && results.optInt("code") == 1) {
                                    ForumFeedActivity.LOAD_POSTS = true;
                                    finish();
                                } else {
                                    hideProgress();
                                    UserInterfaceUtils.showToastMessage(ForumPostActivity.this, "Error, please try again.");
                                }
                            }
                        });
                    }
                }).start();
            }
        });
        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertBuilder.create().show();
    }


    /**
     * Hands the whole post to the report screen as a serializable extra.
     */
    public void reportPost(View view) {
        Intent intent = new Intent(this, ForumReportPostActivity.class);
        intent.putExtra("post", post);
        startActivity(intent);
    }

    /**
     * Runs each time the screen returns to the foreground, for example after editing the post or
     * adding a reply, so the header and the first page of replies are rebuilt each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (FINISH_ON_RESUME) {
            FINISH_ON_RESUME = false;
            finish();
            return;
        }

        // Reset before setupPost because loadComments treats page 0 as a full reload. It shows the
        // progress dialog, clears hasNoMoreToLoad, and the result replaces the list rather than
        // appending to it.
        currentPage = 0;
        setupPost();
        setupLikeButton();
    }

    /**
     * Fills the header from the post object and then triggers the page-0 reply fetch; with a null
     * post none of this runs.
     */
    private void setupPost() {
        if (post != null) {
            // With no image the view shows the post colour as a plain background; with an image
            // that background is removed.
            if (UserInterfaceUtils.isBlank(post.image)) {
                postImage.setBackgroundColor(post.postColour);
            } else {
                postImage.setBackground(null);
            }

            // Cleared before each load so a bitmap from an earlier pass is not left showing.
            postImage.setImageBitmap(null);

            // A video URL takes priority: the player from the base class starts and the image view
            // is hidden, so post.image is not loaded at all.
            if (UserInterfaceUtils.isNotBlank(post.videoUrl)) {
                initializePlayer(post.videoUrl);
                postImage.setVisibility(View.GONE);
            } else {
                UserInterfaceUtils.safeSetImage(this, postImage, post.image);
            }

            userImage.setImageBitmap(null);
            UserInterfaceUtils.safeSetImage(this, userImage, post.authorImage);
            userName.setText(post.authorUsername);

            userInitials.setText(UserInterfaceUtils.getInitials(post.authorUsername));

            postTitle.setText(post.title);

            String editedString = "";
            if (post.dateEdited != null) {
                // Milliseconds since the edit are divided by 1000 and cast to int; an edit 90,500
                // ms ago gives 90 seconds for timeAgoString, and the label is followed by a blank
                // line before the text.
                int ageOfPostInSeconds = (int) ((System.currentTimeMillis() - post.dateEdited.getTime()) / 1000);
                editedString = "(edited " + UserInterfaceUtils.timeAgoString(ageOfPostInSeconds) + ")\n\n";
            }

            postText.setText(editedString + post.text);

            // INVISIBLE rather than GONE keeps the comment button's space in the header layout
            // when replies are closed.
            commentButton.setVisibility(post.acceptingReplies ? View.VISIBLE : View.INVISIBLE);

            int lengthInSeconds = (int) ((System.currentTimeMillis() - post.datePublished.getTime()) / 1000);
            userSubTitle.setText(UserInterfaceUtils.timeAgoString(lengthInSeconds));

            // All three owner buttons are hidden first, then shown by ownership. If either the
            // author name or the signed-in user is null, all three stay hidden.
            reportButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            // Ownership is decided by comparing the author's display name with the signed-in
            // user's forum display name, not by an id.
            if (post.authorUsername != null && MyApplication.user != null) {
                if (post.authorUsername.equals(MyApplication.user.forumDisplayName)) {
                    deleteButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                } else {
                    reportButton.setVisibility(View.VISIBLE);
                }
            }

            loadComments();
        }
    }

    /**
     * Opens the profile built by post.getProfile; the public void (View) shape matches Android's
     * layout onClick handlers.
     */
    public void showPostAuthor(View view) {
        Intent intent = new Intent(this, ForumUserProfileActivity.class);
        intent.putExtra("profile", post.getProfile());
        startActivity(intent);
    }

    /**
     * The tag holds the adapter position set in getView, so it indexes the adapter's reply list
     * directly without the header offset.
     */
    public void showCommentAuthor(View view) {
        Intent intent = new Intent(this, ForumUserProfileActivity.class);
        intent.putExtra("profile", adapter.comments.get((int) view.getTag()).getProfile());
        startActivity(intent);
    }

    /**
     * Marks a load in progress so the scroll listener will not request the same page again, then
     * asks for the next page.
     */
    private void loadMoreComments() {
        loadingMore = true;
        currentPage++;
        loadComments();
    }

    /**
     * Page 0 shows a blocking progress dialog and re-enables paging; later pages rely on the
     * footer spinner the scroll listener showed.
     */
    private void loadComments() {
        if (currentPage == 0) {
            showProgress("Loading...");
            hasNoMoreToLoad = false;
        }


        // The page number is copied before the thread starts because currentPage can change, for
        // example through onResume or another scroll, before the reply arrives.
        // completeLoadComments then uses this copy to decide between replacing and appending.
        int page = currentPage;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject results = WebService.getInstance().forumGetReplies(ForumPostActivity.this, post.id, page);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completeLoadComments(results, page);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the reply composer for this post; onResume reloads page 0 when the user comes back.
     */
    public void addComment(View view) {
        Intent intent = new Intent(this, ForumCreateCommentActivity.class);
        intent.putExtra("post", post);
        startActivity(intent);
    }


    /**
     * The like state is read on the worker thread and sent with the request, so the server is told
     * whether this is a like or an unlike. The local count changes only after the server confirms.
     */
    public void like(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean postLiked = post.liked;
                int postLikes = post.likes;
                JSONObject results = WebService.getInstance().forumAddRemoveLike(ForumPostActivity.this
                        , post.id, postLiked);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Here success is the string "1". The state flips and the count moves by
                        // one, so 5 likes with liked true becomes 4 with liked false. A failed
                        // request leaves both untouched.
                        if (results != null && "1".equals(results.optString("code"))) {
                            post.liked = !postLiked;
                            post.likes += postLiked ? -1 : 1;
                            setupLikeButton();
                        }
                    }
                });
            }
        }).start();

        // Set on the UI thread as soon as the request starts, before its result is known.
        ForumFeedActivity.LOAD_POSTS = true;
    }

    /**
     * Only the icon reflects the liked state; the like count is not shown in the header.
     */
    private void setupLikeButton() {
        likeButton.setImageResource(post.liked ? R.drawable.like_on : R.drawable.like_off);
    }

    /**
     * Handles every reply fetch result on the UI thread. The progress dialog, footer spinner and
     * loadingMore flag are cleared first, whatever the outcome, so a failed request does not leave
     * the screen blocked.
     */
    private void completeLoadComments(JSONObject object, int page) {
        hideProgress();
        loadMoreView.setVisibility(View.GONE);
        loadingMore = false;
        List<ForumPostComment> comments;
        if (object != null) {
            if (object.optInt("code") == 1) {
                // Replies carry only a user_id, so author details come from the separate "users"
                // array, indexed here by its "id" string. A later duplicate id overwrites an
                // earlier one.
                Map<String, JSONObject> userMap = new HashMap<>();
                JSONArray users = object.optJSONArray("users");
                if (users != null) {
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject u = users.optJSONObject(i);
                        if (u != null) {
                            userMap.put(u.optString("id"), u);
                        }
                    }
                }

                comments = new ArrayList<>();
                JSONArray replies = object.optJSONArray("replies");
                if (replies != null) {
                    for (int i = 0; i < replies.length(); i++) {
                        try {
                            // getJSONObject throws on a non-object entry; the catch below then
                            // skips that one reply and keeps the rest.
                            JSONObject c = replies.getJSONObject(i);
                            ForumPostComment p = new ForumPostComment(c);
                            // A reply whose user_id has no match in the map keeps whatever author
                            // fields the ForumPostComment constructor set.
                            JSONObject userRep = userMap.get(c.optString("user_id"));
                            if (userRep != null) {
                                p.authorImage = userRep.optString("profile_picture");
                                p.authorUsername = userRep.optString("display_name");
                                p.authorId = userRep.optString("id");
                                p.authorFollowing = userRep.optBoolean("following", false);
                                // member_since is in seconds and Date needs milliseconds:
                                // 1,000,000 becomes 1,000,000,000 ms.
                                if (userRep.has("member_since")) {
                                    p.authorMemberSince = new Date(userRep.optLong("member_since") * 1000);
                                }
                            }
                            comments.add(p);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Page 0 replaces the whole list, even with an empty result, and does not end
                // paging. Later pages append, and an empty later page is what stops further loads.
                if (page == 0) {
                    adapter.setComments(comments);
                } else {
                    // Appends to the adapter's current list; setComments then copies it into a
                    // fresh list and notifies the ListView to redraw.
                    adapter.comments.addAll(comments);
                    adapter.setComments(adapter.comments);
                    if (comments.size() == 0) {
                        hasNoMoreToLoad = true;
                    }
                }
            } else if (object.optInt("code") == 4) {
                hasNoMoreToLoad = true;
            }
        }
    }

    /**
     * Returns the inherited nav4Button as the one the base class highlights.
     */
    @Override
    protected ImageButton getButtonToHighlight() {
        return nav4Button;
    }

    /**
     * Like showCommentAuthor, this relies on the view's tag holding the adapter position of the
     * reply.
     */
    public void showReportComment(View view) {
        Intent intent = new Intent(this, ForumReportPostActivity.class);
        ForumPostComment postComment = adapter.comments.get((int) view.getTag());
        intent.putExtra("comment", postComment);
        startActivity(intent);
    }

    /**
     * Inner, non-static adapter, so its rows and listeners can call the activity's methods and
     * fields. The outer class also reads its private comments list directly.
     */
    private class ForumPostCommentsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        protected LayoutInflater inflater;
        private List<ForumPostComment> comments = new ArrayList<>();

        /**
         * Keeps the given list itself, unlike setComments, which copies.
         */
        public ForumPostCommentsAdapter(Context context, List<ForumPostComment> objects) {
            inflater = LayoutInflater.from(context);
            this.comments = objects;
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        public Object getItem(int position) {
            return comments.get(position);
        }

        /**
         * The row position doubles as the item id.
         */
        public long getItemId(int id) {
            return id;
        }

        /**
         * Copies the list so later changes to the caller's list do not alter the rows until
         * setComments is called again.
         */
        public void setComments(List<ForumPostComment> comments) {
            this.comments = new ArrayList<>(comments);
            ForumPostCommentsAdapter.this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View listItem, ViewGroup parent) {
            // Rows are recycled, so every view state below is set on each bind rather than only
            // when a row is first inflated.
            if (listItem == null) {
                listItem = inflater.inflate(R.layout.row_forum_post_comment, parent, false);
            }

            final ForumPostComment comm = comments.get(position);

            TextView commentText = listItem.findViewById(R.id.ForumPostCommentText);
            TextView commentDateText = listItem.findViewById(R.id.ForumPostCommentDateText);
            TextView likesText = listItem.findViewById(R.id.ForumPostCommentLikes);
            ImageView likeImage = listItem.findViewById(R.id.ForumPostCommentLikeImage);
            View likeButton = listItem.findViewById(R.id.ForumPostCommentLikeButton);
            View reportButton = listItem.findViewById(R.id.ForumPostCommentReportButton);
            View editButton = listItem.findViewById(R.id.ForumPostCommentEditButton);
            View deleteButton = listItem.findViewById(R.id.ForumPostCommentDeleteButton);
            // Each clickable view is re-tagged with its current position because a recycled row
            // may still carry the tag from another reply.
            likeButton.setTag(position);
            likeButton.setOnClickListener(likeListener);

            likeImage.setImageResource(comm.liked ? R.drawable.like_on : R.drawable.like_off);
            likeButton.setBackgroundResource(comm.liked ? R.drawable.rounded_5_neon_pink : R.drawable.rounded_5_mid_light_pink);
            likesText.setTextColor(comm.liked ? Color.WHITE : getColor(R.color.qdqNeonPink));

            reportButton.setTag(position);
            reportButton.setOnClickListener(reportListener);

            editButton.setTag(position);
            editButton.setOnClickListener(editListener);

            deleteButton.setTag(position);
            deleteButton.setOnClickListener(deleteListener);

            // Reset to GONE on each bind so a recycled row from the user's own reply does not keep
            // its edit and delete buttons. The same display-name check as the post header then
            // decides what shows.
            reportButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            if (comm.authorUsername != null && MyApplication.user != null) {
                if (comm.authorUsername.equals(MyApplication.user.forumDisplayName)) {
                    deleteButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                } else {
                    reportButton.setVisibility(View.VISIBLE);
                }
            }

            ImageView authorImage = listItem.findViewById(R.id.ForumPostCommentAuthorImage);
            TextView authorName = listItem.findViewById(R.id.ForumPostCommentAuthorName);
            TextView authorInitialsText = listItem.findViewById(R.id.ForumPostCommentAuthorInitials);

            // A null creation date leaves the date label empty rather than keeping the text of a
            // recycled row.
            String commentDateString = "";
            if (comm.dateCreated != null) {
                int timeSinceComment = (int) ((System.currentTimeMillis() - comm.dateCreated.getTime()) / 1000);
                commentDateString = UserInterfaceUtils.timeAgoString(timeSinceComment);
            }

            commentDateText.setText(commentDateString);

            String editedString = "";
            if (comm.dateEdited != null) {
                int ageOfPostInSeconds = (int) ((System.currentTimeMillis() - comm.dateEdited.getTime()) / 1000);
                editedString = "(edited " + UserInterfaceUtils.timeAgoString(ageOfPostInSeconds) + ")\n\n";
            }
            commentText.setText(editedString + comm.text);
            likesText.setText(comm.likes + " likes");
            authorImage.setImageBitmap(null);
            UserInterfaceUtils.safeSetImage(ForumPostActivity.this, authorImage, comm.authorImage);
            authorName.setText(comm.authorUsername);
            authorInitialsText.setText(UserInterfaceUtils.getInitials(comm.authorUsername));

            // Both the avatar and the name open the author profile through the activity's
            // showCommentAuthor, which reads this tag.
            authorImage.setTag(position);
            authorName.setTag(position);
            authorImage.setOnClickListener(showCommentAuthorListener);
            authorName.setOnClickListener(showCommentAuthorListener);

            return listItem;
        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }

        /**
         * Same like flow as the post: the current state is sent, and on confirmation the clicked
         * reply is flipped, its count changed by one and all rows redrawn.
         */
        private View.OnClickListener likeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reply object is captured at click time, so the result updates that object
                // even if positions change before the server answers.
                final ForumPostComment clickedComment = comments.get((int) view.getTag());

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean postLiked = clickedComment.liked;
                        int postLikes = clickedComment.likes;
                        JSONObject results = WebService.getInstance().forumAddRemoveLike(ForumPostActivity.this
                                , clickedComment.id, postLiked);

                        ForumPostActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null result or any code other than "1" leaves the reply
                                // unchanged, with no message shown.
                                if (results != null && "1".equals(results.optString("code"))) {
                                    clickedComment.liked = !postLiked;
                                    clickedComment.likes += postLiked ? -1 : 1;
                                    ForumPostCommentsAdapter.this.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }).start();
            }
        };

        private View.OnClickListener showCommentAuthorListener = new View.OnClickListener() {
            @Override
            public void onClick(View onClickView) {
                showCommentAuthor(onClickView);
            }
        };

        private View.OnClickListener deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the reply when clicked, using the position tag from getView.
                ForumPostComment clickedComment = comments.get((int) view.getTag());
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ForumPostActivity.this);
                alertBuilder.setTitle("Are you sure you want to delete this comment permanently?");
                alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // This dialog is dismissed by completeLoadComments on success, through the
                        // reload below, or by hideProgress on failure.
                        ForumPostActivity.this.showProgress("Deleting...");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject results = WebService.getInstance().forumDeleteComment(ForumPostActivity.this,
                                        clickedComment.id);
                                ForumPostActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (results != null && results.optInt("code") == 1) {
                                            // On success the replies are fetched again from the
                                            // first page.
                                            currentPage = 0;
                                            loadComments();
                                        } else {
                                            ForumPostActivity.this.hideProgress();
                                            UserInterfaceUtils.showToastMessage(ForumPostActivity.this, "Error, please try again.");
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
                alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertBuilder.create().show();
            }
        };

        /**
         * Sends the reply to the same report screen as the post, under the "comment" extra key
         * instead of "post".
         */
        private View.OnClickListener reportListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForumPostComment clickedComment = comments.get((int) view.getTag());
                Intent intent = new Intent(ForumPostActivity.this, ForumReportPostActivity.class);
                intent.putExtra("comment", clickedComment);
                startActivity(intent);
            }
        };

        /**
         * Opens the reply composer in edit mode with the reply under "editingComment"; onResume
         * reloads page 0 when the user returns.
         */
        private View.OnClickListener editListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForumPostComment clickedComment = comments.get((int) view.getTag());
                Intent intent = new Intent(ForumPostActivity.this, ForumCreateCommentActivity.class);
                intent.putExtra("editingComment", clickedComment);
                startActivity(intent);
            }
        };
    }
}
