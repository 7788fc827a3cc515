/*
 * Adds a search box and a horizontal strip of categories to the real-time workouts list. Pressing
 * enter, an editor action, or tapping a category calls search(). search() empties the list, resets
 * to page 1 and reloads. During the reload the base class reads the current text through
 * getSearchString. The chosen category is kept in the inherited category field, and the strip
 * shows it at full opacity while the other categories are dimmed.
 */
package com.aldevia.qdq.activities.fitness;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.model.RealtimeWorkoutCategory;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RealtimeWorkoutsSearchActivity extends RealtimeWorkoutsActivity implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener {

	private EditText searchText;
	private RecyclerView categoriesRecyclerView;
	private CategoriesAdapter categoriesAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		searchText = findViewById(R.id.RealtimeWorkoutsSearchEditText);
		searchText.addTextChangedListener(this);
		searchText.setOnKeyListener(this);
		searchText.setOnEditorActionListener(this);

		categoriesRecyclerView = (RecyclerView) findViewById(R.id.RealtimeCategoriesRecyclerView);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		categoriesRecyclerView.setLayoutManager(mLayoutManager);

		// The adapter receives DataManager's realTimeCategories list itself and stores that
		// reference rather than a copy.
		categoriesAdapter = new CategoriesAdapter(this, DataManager.getSharedInstance(this).realTimeCategories){
		};
		
		categoriesRecyclerView.setAdapter(categoriesAdapter);
	}
	
	@Override
	protected int getLayout(){
		return R.layout.activity_realtime_workouts_search;
	}
	
	/**
	 * The TextWatcher callbacks do nothing, so typing alone never starts a search; only the enter
	 * key or an editor action does.
	 */
	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	protected String getSearchString() {
		// Read at load time, so each page request uses the current text. The first load starts in
		// super.onCreate, before searchText is assigned: no text yet, as in the base class.
		return searchText == null ? null : searchText.getText().toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Every ENTER event is consumed, down and up alike, but only ACTION_DOWN hides the
		// keyboard and searches, so one key press searches once.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				v.clearFocus();
				search();
			}
			handled = true;
		}
		return handled;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Soft-keyboard actions arrive with a null event. A hardware key brings an event, and only
		// its ACTION_DOWN goes on.
		if (event != null) {
			if (event.getAction() != KeyEvent.ACTION_DOWN)
				return false;
		}
		// UNSPECIFIED is accepted together with DONE and SEARCH. The method returns true for every
		// action, so other actions are consumed too, just without a search.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			v.clearFocus();
			search();
		}
		return true;
	}

	/**
	 * Order matters: the list is emptied and the page reset to 1 before loadItems, so results from
	 * an earlier query or page are not kept.
	 */
	protected void search() {
		workoutsAdapter.setWorkouts(new ArrayList<>());
		currentPage = 1;
		loadItems();
	}
	
	@Override
	protected int getHeader() {
		return R.layout.header_real_time_workouts_search;
	}
	
	/**
	 * categories adapter
	 */
	public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.DetailViewHolder> implements AdapterView.OnItemClickListener {
		
		/**
		 * Data
		 */
		private List<RealtimeWorkoutCategory> categories = new ArrayList<RealtimeWorkoutCategory>();

		/**
		 * View items
		 */
		private LayoutInflater mInflater;
		private Context context;
		SimpleDateFormat dateFormat = UserInterfaceUtils.getSimpleDateFormat("dd-MM-yyyy");

		public CategoriesAdapter(Context context, List<RealtimeWorkoutCategory> categories) {
			this.mInflater = LayoutInflater.from(context);
			this.context = context;
			this.categories = categories;
		}
		
		public void setCategories(List<RealtimeWorkoutCategory> categories) {
			this.categories = categories;
			notifyDataSetChanged();
		}

		@Override
		public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = mInflater.inflate(R.layout.recyclerview_realtime_category, parent, false);
			DetailViewHolder viewHolder = new DetailViewHolder(view);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(DetailViewHolder holder, int pos
				)
		{
			// Holders are recycled, so the image is cleared and hidden on each bind and no earlier
			// bitmap can show through.
			RealtimeWorkoutCategory category = categories.get(pos);
			holder.category = category;
			
			holder.image.setImageBitmap(null);
			holder.image.setVisibility(View.GONE);
			
			holder.shortcutName.setText(category.name);
			
			ImageView imageView = (ImageView) holder.image;
			
			imageView.setImageBitmap(null);

			// Only the first item gets a 20 dp left margin and every item gets a 5 dp right
			// margin, converted to pixels. For example, position 0 gets 20 dp left, and position 3
			// gets 0 left and 5 dp right.
			int leftMargin = pos == 0 ? convertDiptoPix(20) : 0;
			int rightMargin = convertDiptoPix(5);
			((RelativeLayout.LayoutParams)holder.container.getLayoutParams()).leftMargin = leftMargin;
			((RelativeLayout.LayoutParams)holder.container.getLayoutParams()).rightMargin = rightMargin;
			
			// Ids are compared, not objects. With no category chosen, every item is drawn at 0.5
			// alpha.
			boolean categoryIsTicked = RealtimeWorkoutsSearchActivity.this.category != null && RealtimeWorkoutsSearchActivity.this.category.id.equals(category.id);
			holder.container.setAlpha(categoryIsTicked ? 1f : 0.5f); 
			
			holder.shortcutName.setTextColor(Color.WHITE);

		}

		@Override
		public int getItemCount() {
			return categories.size();
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// selecting a category
			selectCategory(categories.get(pos));
		}
		
		/**
		 * Stores the choice, then rebinds all items so the opacity updates, then searches again.
		 * Tapping the chosen category again repeats the search.
		 */
		private void selectCategory(RealtimeWorkoutCategory category) {
			RealtimeWorkoutsSearchActivity.this.category = category;
			notifyDataSetChanged();
			search();
		}

		/**
		 * Our ViewHolder
		 */
		public class DetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			ImageView image;
			TextView shortcutName;
			/**
			 * holds the data for this ViewHolder
			 */
			RealtimeWorkoutCategory category;
			private View container;
			private View spacer;

			/**
			 * The click listener covers the whole row, which is how a tap reaches selectCategory.
			 */
			DetailViewHolder(View itemView) {
				super(itemView);
				image = (ImageView) itemView.findViewById(R.id.MentalHealthDetailImageView);
				spacer = (View) itemView.findViewById(R.id.Spacer);
				shortcutName = (TextView) itemView.findViewById(R.id.MentalHealthDetailName);

				container = itemView.findViewById(R.id.MentalHealthDetailContainer);

				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				// Uses the category stored at the last bind, so the tap selects whatever the row
				// currently shows.
				selectCategory(category);
			}
		}
    }
}
