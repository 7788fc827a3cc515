/*
 * Renders a RegisterQuestion's options as list rows, one per entry in its booleans array, with
 * selected rows drawn in solid pink with white text. The owning activity calls setQuestion and
 * overrides onItemClick to toggle selections.
 */
package com.aldevia.qdq.activities.account;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldevia.qdq.R;
import com.aldevia.qdq.model.RegisterQuestion;
import com.aldevia.qdq.utils.UserInterfaceUtils;

public class RegisterQuestionAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {

	protected RegisterQuestion question = new RegisterQuestion();
	protected LayoutInflater inflater;
	private Context context;

	public RegisterQuestionAdapter(Context context) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		// The row count comes from booleans, so titles (and texts, when set) must be at least that
		// long; ListView header and footer rows are not counted here.
		return question.booleans.length;
	}

	@Override
	public Object getItem(int n) {
		return "" + n;
	}

	@Override
	public long getItemId(int n) {
		return n;
	}

	/**
	 * Replaces the question and redraws all rows.
	 */
	public void setQuestion(RegisterQuestion question) {
		this.question = question;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Reuses a recycled row view and inflates a new one only when none is given.
		if (view == null) {
			view = inflater.inflate(R.layout.row_register_question, parent, false);
		}

		View container = view.findViewById(R.id.RegisterQuestionRowContainer);
		TextView text = (TextView) view.findViewById(R.id.RegisterQuestionRowText);
		TextView subTitle = (TextView) view.findViewById(R.id.RegisterQuestionRowSubTitle);
		text.setText(question.titles[position]);

		// Visibility is reset on each bind because a recycled row may have had its subtitle
		// hidden.
		subTitle.setVisibility(View.VISIBLE);
		if(question.texts != null) {
			subTitle.setText(question.texts[position]);
		} else {
			subTitle.setVisibility(View.GONE);
		}

		// Selected rows get the solid pink background and white text; the others get the light
		// pink background with pink text.
		container.setBackgroundResource(question.booleans[position] ? R.drawable.rounded_5_pink : R.drawable.rounded_5_light_pink);
		text.setTextColor(question.booleans[position] ? Color.WHITE : context.getResources().getColor(R.color.qdqPink));
		subTitle.setTextColor(question.booleans[position] ? Color.WHITE : context.getResources().getColor(R.color.qdqPink));

		TextView footerText = (TextView) view.findViewById(R.id.RegisterQuestionRowFooterText);
		// The per-row footer view is always left hidden.
		footerText.setVisibility(View.GONE);
		if(position == question.titles.length - 1) {
			UserInterfaceUtils.isNotBlank(question.footerText);
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

	}

	@Override
	public void onClick(View v) {
		Integer index = (Integer) v.getTag();
	}
}
