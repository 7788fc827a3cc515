/*
 * Shows a paged list of forum posts or, when opened with a search text, search results that the
 * two toggle buttons switch between posts and user accounts. Every fresh load sets currentPage to
 * 0 and calls loadPosts. The selected button decides whether posts or accounts are fetched, on a
 * background thread through WebService. The JSON reply is handed back to the UI thread, where the
 * matching complete method parses it and then replaces or extends the adapter's list. The adapter
 * checks accountsButton's selection for every count, item and row, so a change of selection must
 * be followed by notifyDataSetChanged. Scrolling to the end requests the next page, and a failed
 * page is rolled back so it can be retried.
 */
package com.aldevia.qdq.activities.forum;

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

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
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

/**
 * Listens to the search field for both raw Enter key events and keyboard editor actions; either
 * path ends in search().
 */
public class ForumFeedActivity extends BaseNavBarActivity
		implements View.OnKeyListener, TextView.OnEditorActionListener {
	/**
	 * Static, so one flag is shared by every instance of this activity. onCreate sets it true,
	 * onResume reloads page 0 only while it is true, and each code 1 response clears it. Returning
	 * to a feed that has already loaded therefore keeps the current list unless the flag is set
	 * true again.
	 */
	public static boolean LOAD_POSTS = true;
	private ForumFeedAdapter adapter;
	private ListView listView;
	private User user;
	private ForumCategory category;
	private TextView myTitleLabel;
	private TextView accountsButton, postsButton;
	private EditText searchEditText;
	private String searchText;
	boolean updating = false;
	/**
	 * Zero-based page last requested. Every fresh load resets it to 0, each scroll request raises
	 * it by one, and finishLoadMore lowers it again when that page fails.
	 */
	protected int currentPage = 0;
	protected View loadMoreView;
	/**
	 * Set when a later page comes back empty or with code 4, and cleared when a page 0 load
	 * starts; while it is true the scroll listener requests nothing.
	 */
	protected boolean hasNoMoreToLoad=false;
	/**
	 * True from a scroll-triggered request until its reply is handled, so further idle scroll
	 * events cannot start a second request for the same page.
	 */
	protected boolean loadingMore=false;

	/**
	 * Background colours for posts without an image, picked in getView by row position modulo the
	 * eight entries.
	 */
	private int[] colours={-1868339,-6036389,-1034465,-2081629,-1498746,-1666868,-1741256,-9077274};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_feed);
		// Reset here so the first onResume after creation always loads page 0, whatever an earlier
		// instance left in the static flag.
		LOAD_POSTS=true;
		listView=(ListView) findViewById(R.id.ListView);
		category=(ForumCategory) getIntent().getSerializableExtra("category");
		// A null extra means the plain feed; any non-null value, even an empty one, turns on the
		// search layout below.
		searchText=(String)getIntent().getSerializableExtra("searchText");
		accountsButton=(TextView) findViewById(R.id.ForumFeedAccounts);
		postsButton=(TextView) findViewById(R.id.ForumFeedPosts);
		searchEditText=(EditText) findViewById(R.id.ForumFeedSearchEditText);
		searchEditText.setOnKeyListener(this);
		searchEditText.setOnEditorActionListener(this);
		if (searchText==null) {
			accountsButton.setVisibility(View.GONE);
			postsButton.setVisibility(View.GONE);
			searchEditText.setVisibility(View.GONE);
			findViewById(R.id.HeaderBar).setVisibility(View.GONE);
		} else {
			findViewById(R.id.HeaderBar).setVisibility(View.VISIBLE);
			searchEditText.setText(searchText);
		}

		// Starts empty; data only arrives through loadPosts, first called from onResume.
		adapter=new ForumFeedAdapter(this, new ArrayList<>()) {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// the list has a header view, so shift the position by one
				position--;

				// The adapter chooses its list by this same flag, so the shifted position indexes
				// the list that is actually on screen.
				if (accountsButton.isSelected()) {
					// The range check rejects the header (position -1 after the shift) and the
					// load-more footer (position equal to the list size).
					if (position>=0 && position<accounts.size()) {
						User profile = accounts.get(position);
						Intent i = new Intent(ForumFeedActivity.this, ForumUserProfileActivity.class);
						i.putExtra("profile", profile);
						startActivity(i);
					}
				} else {
					if (position>=0 && position<posts.size()) {
						ForumPost post = posts.get(position);
						Intent i = new Intent(ForumFeedActivity.this, UserInterfaceUtils.FORUM_POST_CLASS);
						i.putExtra("post", post);
						startActivity(i);
					}
				}
			}
		};
		listView.setAdapter(adapter);
		// The adapter is also the click listener, so the onItemClick override in the anonymous
		// subclass above is what runs on a tap.
		listView.setOnItemClickListener(adapter);

		LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView=inflater.inflate(R.layout.header_forum_feed, null);
		// The header shifts every list position one place past the adapter index, which
		// onItemClick undoes. The tags set in getView already hold adapter indexes.
		listView.addHeaderView(headerView);

		myTitleLabel=findViewById(R.id.Title);
		myTitleLabel.setText("Feed");
		// Title precedence: "Feed" by default, then the category name, then a non-blank search
		// text overrides both.
		if (category!=null) {
			myTitleLabel.setText(category.name);
		}
		if (UserInterfaceUtils.isNotBlank(searchText)) {
			myTitleLabel.setText(searchText);
		}

		// Must run before any load completes, because both completion handlers hide loadMoreView.
		setupInfiniteScroll();

		// Posts are the default mode; the adapter reads this selection from the first getCount
		// onward.
		postsButton.setSelected(true);
		accountsButton.setSelected(false);
		setupPostsAccountsButtons();
		if (searchText!=null) {
			findViewById(R.id.ForumFeedMainHeader).setVisibility(View.GONE);
		}
	}

	/**
	 * Bound to a view click. notifyDataSetChanged switches the list to whatever posts are already
	 * held, before page 0 of posts is fetched again.
	 */
	public void selectPosts(View view) {
		postsButton.setSelected(true);
		accountsButton.setSelected(false);
		setupPostsAccountsButtons();
		adapter.notifyDataSetChanged();
		currentPage = 0;
		loadPosts();
	}

	/**
	 * Same as selectPosts, but switches to accounts and fetches page 0 of the account search.
	 */
	public void selectAccounts(View view) {
		postsButton.setSelected(false);
		accountsButton.setSelected(true);
		setupPostsAccountsButtons();
		adapter.notifyDataSetChanged();
		currentPage = 0;
		loadPosts();
	}

	/**
	 * The selected button gets the darker pink background and black text; the other gets the
	 * lighter background and grey text.
	 */
	private void setupPostsAccountsButtons() {
		for (TextView button : new TextView[] { postsButton, accountsButton })
		{
			button.setBackgroundResource(
					button.isSelected() ? R.drawable.rounded_5_mid_light_pink : R.drawable.rounded_5_light_pink);
			button.setTextColor(button.isSelected() ? Color.BLACK : 0xffaaaaaa);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from page 0 only when the static flag asks for it, so the list is not refetched
		// on every return to this screen.
		if (LOAD_POSTS) {
			currentPage = 0;
			loadPosts();
		}
	}

	private void setupInfiniteScroll() {
		View footerView = LayoutInflater.from(this).inflate(R.layout.footer_listview_loadmore, null);
		loadMoreView = footerView.findViewById(R.id.progressBar);
		loadMoreView.setVisibility(View.GONE);
		listView.addFooterView(footerView);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// getLastVisiblePosition counts the header and footer rows. For example, with
					// 10 posts the header is row 0, the posts are rows 1 to 10 and the footer is
					// row 11. The test passes once row 9 or later is visible, provided no load is
					// running and more pages may exist.
					if (listView.getLastVisiblePosition() >= adapter.getCount() - 1 && !hasNoMoreToLoad && !loadingMore)
					{
						loadMoreView.setVisibility(View.VISIBLE);
						loadMorePosts();
					}
				}
			}
			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
		});

	}

	private void loadMorePosts() {
		// Marked before the page is raised so a further idle scroll event is ignored until
		// finishLoadMore clears it.
		loadingMore = true;
		currentPage++;
		loadPosts();
	}

	private void loadPosts() {
		if (accountsButton.isSelected()) {
			loadAccounts();
		} else {
			loadForumPosts();
		}
	}

	/**
	 * Page 0 shows a progress dialog and allows paging again; later pages rely on the footer
	 * spinner the scroll listener already showed.
	 */
	private void loadForumPosts() {
		if (currentPage == 0) {
			showProgress("Loading...");
			hasNoMoreToLoad = false;
		}

		// Copied into a final local so the reply can be checked against the page it asked for,
		// even if currentPage changes in the meantime.
		final int page = currentPage;
		new Thread(new Runnable() {
			public void run() {
				// Null is passed for the category or user argument when that field is not set.
				final String categoryId = category != null ? category.id : null;
				final String userId = user != null ? user.getId() : null;
				final JSONObject results = WebService.getInstance().forumGetPosts(
						ForumFeedActivity.this, categoryId, userId, searchText, page, null, false);

				// The web call runs off the main thread. The reply, which may be null, is passed
				// back with runOnUiThread because the adapter and views may only be touched there.
				runOnUiThread(new Runnable() {
					public void run() {
						completeLoadPosts(results, page);
					}
				});
			}
		}).start();

	}

	/**
	 * Same flow as loadForumPosts, but the accounts search sends only searchText and the page,
	 * with no category.
	 */
	private void loadAccounts() {
		if (currentPage == 0) {
			showProgress("Loading...");
			hasNoMoreToLoad = false;
		}

		final int page = currentPage;
		new Thread(new Runnable() {
			public void run() {
				final JSONObject results = WebService.getInstance().forumSearchUsers(
						ForumFeedActivity.this, searchText, page);

				runOnUiThread(new Runnable() {
					public void run() {
						completeLoadUsers(results, page);
					}
				});
			}
		}).start();

	}


	/**
	 * Page 0 loads never set loadingMore, so they return early. For a later page, any reply code
	 * other than 1 or 4 undoes the increment. For example, currentPage 3 with a null reply goes
	 * back to 2, and the next scroll asks for page 3 again.
	 */
	private void finishLoadMore(JSONObject jsonObject, int page) {
		if (page == 0) {
			return;
		}
		loadingMore = false;
		// A null reply counts as code 0, which is a failure.
		int code = jsonObject != null ? jsonObject.optInt("code") : 0;
		if (page == currentPage && code != 1 && code != 4) {
			currentPage--;
		}
	}

	/**
	 * Progress and the footer spinner are cleared first, and the page bookkeeping is done before
	 * parsing, so these happen whatever the reply holds.
	 */
	private void completeLoadPosts(JSONObject jsonObject, int page) {
		hideProgress();
		loadMoreView.setVisibility(View.GONE);
		finishLoadMore(jsonObject, page);
		// With no reply, only the spinners and page bookkeeping change; the list stays as it was.
		if (null == jsonObject) {
		} else {
			if (jsonObject.optInt("code")==1) {
				LOAD_POSTS = false;

				// Author data comes as a separate users array; indexing it by id lets each post
				// find its author in one lookup.
				Map<String, JSONObject> usersByUserId = new HashMap<>();
				JSONArray usersArray = jsonObject.optJSONArray("users");
				if (null != usersArray) {
					for (int i = 0; i < usersArray.length(); i++) {
						JSONObject jsonUser = usersArray.optJSONObject(i);
						if (null != jsonUser) {
							usersByUserId.put(jsonUser.optString("id"), jsonUser);
						}
					}
				}

				List<ForumPost> posts = new ArrayList<>();
				JSONArray postsArray = jsonObject.optJSONArray("posts");
				if (null != postsArray) {
					for (int i = 0; i < postsArray.length(); i++) {
						try {
							JSONObject jsonPost = postsArray.getJSONObject(i);
							ForumPost post = new ForumPost(jsonPost);
							// A post whose user_id has no entry in the users array keeps whatever
							// author fields its own constructor set.
							JSONObject jsonUser = usersByUserId.get(jsonPost.optString("user_id"));
							if (null != jsonUser) {
								post.authorImage = jsonUser.optString("profile_picture");
								post.authorUsername = jsonUser.optString("display_name");
								post.authorId = jsonUser.optString("id");
								post.authorFollowing = jsonUser.optBoolean("following");
								if (jsonUser.has("member_since")) {
									// member_since is in seconds and Date takes milliseconds; for
									// example, 1500 becomes 1500000 ms.
									post.authorMemberSince = new Date(jsonUser.optLong("member_since") * 1000L);
								}
							}

							posts.add(post);
						} catch (Exception e) {
							// unsuccessful parse, skip
							e.printStackTrace();
						}
					}
				}
				// Page 0 replaces the whole list; later pages append to it. Only an empty later
				// page stops paging, so an empty first page just shows a toast.
				if (page == 0) {
					// first page
					adapter.setPosts(posts);

					if (posts.size() == 0) {
						UserInterfaceUtils.showToastMessage(this, "No posts found.");
					}

				} else {
					// future pages
					adapter.posts.addAll(posts);
					// addAll grows the current list, then setPosts copies it into a fresh list and
					// refreshes the view.
					adapter.setPosts(adapter.posts);
					if (posts.size() == 0) {
						hasNoMoreToLoad=true;
					}
				}

			} else
			if (jsonObject.optInt("code")==4) {
				hasNoMoreToLoad=true;
				if (page == 0) {
					UserInterfaceUtils.showToastMessage(this, "No posts found.");
				}
			} else
			if (jsonObject.optInt("code")==503) {
				String message =jsonObject.optString("message");
				String explanation =jsonObject.optString("explanation");
				UserInterfaceUtils.showAlertDialogMessage(this,
						UserInterfaceUtils.isBlank(message)?"Forum disabled":message,
						UserInterfaceUtils.isBlank(explanation)?"The forum is currently offline. Please check back later.":explanation, "OK");
			}
		}
	}

	/**
	 * Same steps as completeLoadPosts, but each entry of the users array becomes a User directly,
	 * with no separate author lookup.
	 */
	private void completeLoadUsers(JSONObject jsonObject, int page) {
		hideProgress();
		loadMoreView.setVisibility(View.GONE);
		finishLoadMore(jsonObject, page);
		if (null == jsonObject) {
		} else {
			if (jsonObject.optInt("code")==1) {
				LOAD_POSTS = false;
				List<User> users = new ArrayList<>();
				JSONArray usersArray = jsonObject.optJSONArray("users");
				if (null != usersArray) {
					for (int i = 0; i < usersArray.length(); i++) {
						try {
							JSONObject jsonUser = usersArray.getJSONObject(i);
							User user = new User();
							user.forumProfilePicture = jsonUser.optString("profile_picture");
							user.forumDisplayName = jsonUser.optString("display_name");
							user.setId(jsonUser.optString("id"));
							user.forumFollowing = jsonUser.optBoolean("following");
							if (jsonUser.has("member_since")) {
								user.memberSince = new Date(jsonUser.optLong("member_since") * 1000L);
							}
							users.add(user);

						} catch (Exception e) {
							// unsuccessful parse, skip
							e.printStackTrace();
						}
					}
				}
				if (page == 0) {
					// first page
					adapter.setAccounts(users);

					if (users.size() == 0) {
						UserInterfaceUtils.showToastMessage(this, "No accounts found.");
					}

				} else {
					// future pages
					adapter.accounts.addAll(users);
					adapter.setAccounts(adapter.accounts);
					if (users.size() == 0) {
						hasNoMoreToLoad = true;
					}
				}

			} else
			if (jsonObject.optInt("code")==4) {
				hasNoMoreToLoad=true;
				if (page==0) {
					UserInterfaceUtils.showToastMessage(this, "No accounts found.");
				}
			} else
			if (jsonObject.optInt("code")==503) {
				String message =jsonObject.optString("message");
				String explanation =jsonObject.optString("explanation");
				UserInterfaceUtils.showAlertDialogMessage(this,
						UserInterfaceUtils.isBlank(message)?"Forum disabled":message,
						UserInterfaceUtils.isBlank(explanation)?"The forum is currently offline. Please check back later.":explanation, "OK");
			}
		}
	}

	public void newPost(View view) {
		Intent i = new Intent(ForumFeedActivity.this, ForumCreatePostActivity.class);
		startActivity(i);
	}

	/**
	 * Opens the author's profile built by the post's getProfile.
	 */
	public void showAuthor(ForumPost post) {
		Intent i = new Intent(ForumFeedActivity.this, ForumUserProfileActivity.class);
		i.putExtra("profile", post.getProfile());
		startActivity(i);
	}


	public void reportPost(ForumPost post) {
		Intent i = new Intent(ForumFeedActivity.this, ForumReportPostActivity.class);
		i.putExtra("post", post);
		startActivity(i);
	}

	private void likePost(final ForumPost post) {
		final boolean like = !post.liked;
		new Thread(new Runnable() {
			public void run() {
				final JSONObject results = WebService.getInstance().postLike(ForumFeedActivity.this, like, post.id);

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						completePostLike(results, post, like);
					}
				});
			}
		}).start();

	}

	private void completePostLike(JSONObject jsonObject, ForumPost post, boolean like) {
		if (null == jsonObject) {
		} else {

			if (jsonObject.optInt("responseCode")==1) {
				post.liked = like;
				post.likes=jsonObject.optInt("propertyLikeCount");
				adapter.notifyDataSetChanged();
			} else
			if (jsonObject.optInt("responseCode")==4) {
				post.liked = like;
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected ImageButton getButtonToHighlight() {
		return nav4Button;
	}

	/**
	 * The tag is the adapter index that getView stored on the author image, its container and the
	 * name label.
	 */
	public void showAuthor(View view) {
		ForumPost post = adapter.posts.get((int) view.getTag());
		showAuthor(post);
	}

	/**
	 * The tag is the adapter index that getView stored on the row's report button.
	 */
	public void showReportPost(View view) {
		Intent i = new Intent(ForumFeedActivity.this, ForumReportPostActivity.class);
		int pos=(int)view.getTag();
		ForumPost p=adapter.posts.get(pos);
		i.putExtra("post", p);
		startActivity(i);
	}

	/**
	 * The tag is the adapter index that getView stored on the comment button, which is only
	 * visible while the post accepts replies.
	 */
	public void addComment(View view) {
		Intent i = new Intent(ForumFeedActivity.this, UserInterfaceUtils.FORUM_POST_CLASS);
		int pos=(int)view.getTag();
		ForumPost p=adapter.posts.get(pos);
		i.putExtra("post", p);
		startActivity(i);
	}

	/**
	 * Holds both lists at once. Which one is counted, returned and drawn depends on
	 * accountsButton's current selection.
	 */
	private class ForumFeedAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		protected List<ForumPost> posts=new ArrayList<>();
		protected List<User> accounts=new ArrayList<>();
		protected LayoutInflater inflater;

		public ForumFeedAdapter(Context context, List<ForumPost> initialPosts) {
			inflater = LayoutInflater.from(context);
			// The given list is kept as passed, unlike setPosts and setAccounts, which copy.
			posts = initialPosts;
		}

		/**
		 * Left empty here; the instance built in onCreate overrides it.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

		}

		public int getCount() {
			return (accountsButton.isSelected()?accounts:posts).size();
		}

		public Object getItem(int i) {
			return (accountsButton.isSelected()?accounts:posts).get(i);
		}

		/**
		 * Two view types keep recycled post rows and account rows apart, since they are inflated
		 * from different layouts.
		 */
		@Override public int getViewTypeCount() { return 2; }
		@Override public int getItemViewType(int position) { return accountsButton.isSelected()?1:0; }

		public long getItemId(int index) {
			// Account rows get an id of 1000 times their index (index 3 gives 3000); post rows use
			// the plain index.
			return accountsButton.isSelected() ? index * 1000 : index;
		}

		/**
		 * The list is copied, so the caller's list can be changed later without affecting the
		 * adapter.
		 */
		public void setPosts(List<ForumPost> p) {
			posts=new ArrayList<>(p);
			notifyDataSetChanged();
		}

		public void setAccounts(List<User> u) {
			accounts=new ArrayList<>(u);
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (accountsButton.isSelected()) {
				View row=convertView;
				if (row==null) {
					row=inflater.inflate(R.layout.row_forum_feed_account,parent,false);
				}
				User account=accounts.get(position);
				TextView title=(TextView) row.findViewById(R.id.ForumRowAccountName);
				TextView userInitialsLabel=(TextView) row.findViewById(R.id.ForumRowAccountInitials);
				title.setText(account.forumDisplayName);
				ImageView userImageView=(ImageView)row.findViewById(R.id.ForumRowAccountImage);
				// Clears whatever a recycled row was showing before the new picture is requested.
				userImageView.setImageBitmap(null);
				UserInterfaceUtils.safeSetImage(ForumFeedActivity.this, userImageView, account.forumProfilePicture);
				userInitialsLabel.setText(UserInterfaceUtils.getInitials(account.forumDisplayName));
				return row;
			} else {
				View row=convertView;
				if (row==null) {
					row=inflater.inflate(R.layout.row_forum_feed,parent,false);
				}
				ForumPost post=posts.get(position);
				TextView titleView=(TextView) row.findViewById(R.id.ForumRowTitle);
				TextView postTextView=(TextView) row.findViewById(R.id.ForumRowPostText);
				TextView likesView=(TextView) row.findViewById(R.id.ForumRowLikes);
				TextView commentsView=(TextView) row.findViewById(R.id.ForumRowComments);

				View likeButton=(View) row.findViewById(R.id.ForumRowLikeButton);
				// Each button's tag holds the adapter index, which the like listener and the
				// activity's click handlers use to find the post.
				likeButton.setTag(position);
				likeButton.setOnClickListener(likeListener);

				ImageView likeImage=(ImageView) row.findViewById(R.id.ForumRowLikeImage);
				likeImage.setImageResource(post.liked ? R.drawable.like_on : R.drawable.like_off);
				likeButton.setBackgroundResource(post.liked ? R.drawable.rounded_5_neon_pink : R.drawable.rounded_5_mid_light_pink);
				// A liked post shows a filled pink button with white count text; otherwise a light
				// button with pink text.
				likesView.setTextColor(post.liked ? Color.WHITE : getColor(R.color.qdqNeonPink));

				View forumRowReportButton=row.findViewById(R.id.ForumRowReportButton);
				forumRowReportButton.setTag(position);

				View commentButton=row.findViewById(R.id.ForumRowCommentButton);
				commentButton.setTag(position);
				commentButton.setVisibility(post.acceptingReplies ? View.VISIBLE : View.INVISIBLE);

				// Plural unless the count is exactly 1: "1 comment", but "0 comments".
				commentsView.setText(post.repliesCount + " comment" + (post.repliesCount == 1 ? "" : "s"));

				ImageView authorImageView=(ImageView) row.findViewById(R.id.ForumRowAuthorImage);

				TextView userNameLabel=(TextView) row.findViewById(R.id.ForumRowAuthorName);
				userNameLabel.setText(post.authorUsername);

				row.findViewById(R.id.ForumRowAuthorImageContainer).setTag(position);
				userNameLabel.setTag(position);

				ImageView postImageView=(ImageView) row.findViewById(R.id.ForumRowImage);

				// the spacer reserves the image's height, scaled to the list width
				ImageView spacer=(ImageView) row.findViewById(R.id.Spacer);
				// The spacer height is (list width minus 40dp) times height/width. For example, an
				// 800x600 image in a list 1000 px wide, with 40dp converted to 100 px, gives 900 ×
				// 0.75 = 675 px. Without valid image dimensions the spacer collapses to 0.
				if (post.imageWidth>0 && post.imageHeight>0) {
					double ratio = (double) post.imageHeight / (double) post.imageWidth;
					int width = listView.getWidth();
					width -= convertDiptoPix(40);
					double height = width * ratio;
					spacer.setVisibility(View.INVISIBLE);
					spacer.getLayoutParams().height = (int) height;
				} else {
					spacer.getLayoutParams().height = 0;
				}

				ImageView authorImage=(ImageView) row.findViewById(R.id.ForumRowAuthorImage);
				authorImage.setTag(position);

				TextView authorInitials=(TextView) row.findViewById(R.id.ForumRowAuthorInitials);
				TextView authorSubTitle=(TextView) row.findViewById(R.id.ForumRowAuthorSubTitle);
				// Age of the post in whole seconds, formatted by timeAgoString.
				int seconds=(int)((System.currentTimeMillis()-post.datePublished.getTime())/1000);
				authorSubTitle.setText(UserInterfaceUtils.timeAgoString(seconds));

				titleView.setText(post.title);
				postTextView.setText(post.text);
				likesView.setText(post.likes + " like" + (post.likes != 1 ? "s" : ""));

				postImageView.setImageBitmap(null);
				UserInterfaceUtils.safeSetImage(ForumFeedActivity.this, postImageView, post.image);

				// For example, position 10 takes colours[2]. The colour is only painted as a
				// background when the post has no image.
				post.postColour=colours[position % colours.length];
				if (UserInterfaceUtils.isBlank(post.image)) {
					postImageView.setBackgroundColor(post.postColour);
				} else {
					postImageView.setBackground(null);
				}
				authorInitials.setText(UserInterfaceUtils.getInitials(post.authorUsername));
				authorImageView.setImageBitmap(null);
				UserInterfaceUtils.safeSetImage(ForumFeedActivity.this, authorImage, post.authorImage);
				forumRowReportButton.setVisibility(View.VISIBLE);

				// The report button is hidden on the current user's own posts, matched by display
				// name against MyApplication.user.
				if (post.authorUsername != null && MyApplication.user != null && post.authorUsername.equals(MyApplication.user.forumDisplayName)) {
					forumRowReportButton.setVisibility(View.GONE);
				}

				return row;
			}
		}

		/**
		 * Nothing changes on screen until the server confirms. The current liked state goes to
		 * forumAddRemoveLike, and only code 1 flips it locally.
		 */
		private View.OnClickListener likeListener = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				final ForumPost post = posts.get((int) view.getTag());
				new Thread(new Runnable() {
					public void run() {
						final boolean finalLike = post.liked;
						final int finalLikes = post.likes;
						JSONObject response = WebService.getInstance().forumAddRemoveLike(
								ForumFeedActivity.this, post.id, finalLike);
						runOnUiThread(new Runnable() {
							public void run() {
								if (response != null) {
									// optString returns "1" whether the code comes as the number 1
									// or the string "1".
									if ("1".equals(response.optString("code"))) {
										post.liked = !finalLike;
										// For example, a liked post with 5 likes becomes unliked
										// with 4; an unliked post with 5 becomes liked with 6.
										post.likes += finalLike ? -1 : 1;
										notifyDataSetChanged();
									}
								}
							}
						});
					}
				}).start();
			}
		};
	}
	@Override
	public boolean onKey(View view, int i, KeyEvent keyEvent) {
		// Enter hides the keyboard and runs the search once, on key down, and the key is consumed.
		if (i == KeyEvent.KEYCODE_ENTER) {
			// The Enter key-up event is consumed without searching, so one key press runs one
			// search.
			if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
				return true;
			}
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			view.clearFocus();
			search();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Only key-down events, or actions with no key event, are handled; other key events return
		// false.
		if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		} else if (actionId == EditorInfo.IME_ACTION_SEARCH ||
				actionId == EditorInfo.IME_ACTION_DONE  ||
				actionId == KeyEvent.ACTION_DOWN) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			view.clearFocus();
			search();
		}

		// Returns true even when no search ran, so the action is treated as consumed.
		return true;
	}

	private void search() {
		// Starting again at page 0 also lets the load method show progress and allow paging again.
		// The selected mode decides whether posts or accounts are searched.
		currentPage=0;
		searchText=searchEditText.getText().toString();
		myTitleLabel.setText(searchText);
		loadPosts();
	}

}
